/*
 * Shows one attribute column: an editable name, a remove button and a multi-select list of class
 * labels. Labels move between columns by drag and drop. The source puts a copy of its selection on
 * the dragboard under NAME_LIST, the target appends those labels on drop, and the source then
 * removes its selection once the move ends. The remove button is enabled only while the list is
 * empty, so a column can be removed only after its labels have been dragged away.
 */
package nordazo;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ClassListControl {
    private ListView<String> listView = new ListView<String>();
    private TextField nameField = new TextField();
    private Button removeBtn = new Button();
    private VBox rootLayout = new VBox();
    private HBox header = new HBox();

    /**
     * Tags the dragged label list on the dragboard; both dragOver and dragDropped look for this
     * format.
     */
    static final DataFormat NAME_LIST = new DataFormat(
            "NameList"
    );

    public ClassListControl(String attributeName) {
        nameField.setText(attributeName);

        // Lets the list grow to fill the column's height.
        listView.setMaxHeight(Double.MAX_VALUE);
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        Label nameLabel = new Label();
        nameLabel.setText("Name:");
        nameLabel.setMinWidth(60);
        header.getChildren().add(nameLabel);
        header.getChildren().add(nameField);
        // The field takes the header's width.
        nameField.prefWidthProperty().bind(header.widthProperty());
        removeBtn.setText("x");
        removeBtn.setTooltip(new Tooltip("Remove class"));
        header.getChildren().add(removeBtn);
        rootLayout.getChildren().add(header);
        rootLayout.getChildren().add(listView);
        rootLayout.setMaxHeight(Double.MAX_VALUE);
        installEventHandlers(listView);

        // A new column starts empty, so its remove button starts enabled.
        updateRemoveButtonAvailable();
    }

    public Pane getRootLayout() {
        return rootLayout;
    }

    public Button getRemoveBtn() {
        return removeBtn;
    }

    public String getAttributeName() {
        return nameField.getText();
    }

    /**
     * Returns the list view's own item list, not a copy.
     */
    public List<String> getClassLabels() {
        return listView.getItems();
    }

    /**
     * Refreshes the remove button, since the list may have just become non-empty.
     */
    public void addItems(ObservableList<String> items) {
        listView.getItems().addAll(items);
        updateRemoveButtonAvailable();
    }

    private void installEventHandlers(ListView<String> listView) {
        listView.setOnDragDetected(event -> dragDetected(event));
        listView.setOnDragOver(event -> dragOver(event));
        listView.setOnDragDropped(event -> dragDropped(event));
        listView.setOnDragDone(event -> dragDone(event));

    }

    private void dragDetected(MouseEvent event) {
        // drag was detected, start drag-and-drop
        int selectedCount = listView.getSelectionModel().getSelectedIndices().size();

        // With nothing selected no drag gesture is started.
        if (selectedCount == 0) {
            event.consume();
            return;
        }

        // initiate drag-and-drop gesture
        Dragboard dragboard = listView.startDragAndDrop(TransferMode.MOVE);

        // put selected cells into drag-and-drop clipboard
        ArrayList<String> selectedItems = getSelectedItems();
        ClipboardContent content = new ClipboardContent();
        // Stores a copy of the selection, so later selection changes do not alter what is dropped.
        content.put(NAME_LIST, selectedItems);
        dragboard.setContent(content);

        event.consume();
    }

    private void dragOver(DragEvent event) {
        // data is dragged over the target

        Dragboard dragboard = event.getDragboard();

        // accept if the source is not this ListView (no re-order)
        // and the clipboard has the expected data
        if (event.getGestureSource() != listView && dragboard.hasContent(NAME_LIST)) {
            // allow for move
            event.acceptTransferModes(TransferMode.MOVE);
        }

        event.consume();
    }

    private void dragDropped(DragEvent event) {
        // data is dropped onto the target

        // transfer completion flag
        boolean dragCompleted = false;

        Dragboard dragboard = event.getDragboard();

        // clipboard with the expected data?
        if (dragboard.hasContent(NAME_LIST)) {

            // dragDetected stores an ArrayList under NAME_LIST, which is what this cast expects.
            ArrayList<String> list = (ArrayList<String>) dragboard.getContent(NAME_LIST);
            // Dropped labels go to the end of the list, with no duplicate check.
            listView.getItems().addAll(list);

            updateRemoveButtonAvailable();

            // data transfer has been completed
            dragCompleted = true;
        }

        // let the source know to complete the transfer
        event.setDropCompleted(dragCompleted);

        event.consume();
    }

    private void dragDone(DragEvent event) {
        // the drag and drop gesture ended

        // if the data source is this ListView and the TransferMode is MOVE,
        // clear the data area from which data was moved

        TransferMode tm = event.getTransferMode();
        // The mode is MOVE only when a target accepted the drop, so a drag that was not accepted
        // leaves the labels in place.
        if (tm == TransferMode.MOVE) {
            // Removes whatever is selected now, so this depends on the selection being unchanged
            // since the drag started.
            removeSelectedItems();
        }

        event.consume();
    }

    private ArrayList<String> getSelectedItems() {
        ArrayList<String> selectedNames = new ArrayList<String>(
                listView.getSelectionModel().getSelectedItems());

        return selectedNames;
    }

    private void removeSelectedItems() {
        // The selection is copied first, because clearSelection empties the live selected-items
        // list.
        List<String> selectedList = new ArrayList<String>(
                listView.getSelectionModel().getSelectedItems());
        listView.getSelectionModel().clearSelection();
        // removeAll drops every occurrence of each selected label.
        listView.getItems().removeAll(selectedList);
        updateRemoveButtonAvailable();
    }

    /**
     * The button is disabled while any label remains, so removing a column never drops labels with
     * it.
     */
    private void updateRemoveButtonAvailable() {
        if(listView.getItems().isEmpty()) {
            removeBtn.setDisable(false);
        } else {
            removeBtn.setDisable(true);
        }
    }

}
