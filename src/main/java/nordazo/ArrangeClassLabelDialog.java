/*
 * Builds a dialog in which the user groups annotation class names under named attributes,
 * optionally names an attribute for region names, and picks TMA core export options. Each
 * ClassListControl in controls holds one attribute name and its class labels. The first column
 * gets every class passed in, and the "+" button adds empty ones. The Next button runs validate
 * through an event filter, so invalid input keeps the dialog open. After showAndWait the caller
 * reads the attribute map, the name attribute, the TMA attribute name and the export flags. The
 * annotation counts are read only when the TMA attribute checkbox is toggled, so they must be set
 * before that.
 */
package nordazo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import qupath.fx.dialogs.Dialogs;

public class ArrangeClassLabelDialog extends Dialog<ButtonType> {

    /**
     * Holds one column per attribute, with the "+" button kept as the last child; createListView
     * inserts new columns just before it.
     */
    private HBox classPane = new HBox();

    /**
     * Kept in step with the columns in classPane: createListView adds to both, and each remove
     * handler takes the column out of both.
     */
    private List<ClassListControl> controls = new ArrayList<>();

    private CheckBox createAttributeFromNamesCheckBox =
            new CheckBox("Create NordaZo Lab attribute with the region names:");
    private CheckBox exportTMACoresCheckBox = new CheckBox("Export TMA cores as regions");
    private TextField nameAttributeNameField = new TextField("Name");

    private CheckBox addTMAAttributeCheckBox = new CheckBox("Add TMA core attribute to annotations");
    private TextField tmaAttributeNameField = new TextField("TMA core");
    private Text tmaUnresolvedHierarchyNote = new Text("");
    private VBox noteBox = new VBox();

    /**
     * Both counts come from the setters and are read only by updateUnresolvedHierarchyNote.
     */
    private int numberOfAnnotations = 0;
    private int numberOfUnresolvedAnnotations = 0;

    public ArrangeClassLabelDialog(List<String> availableClasses, boolean tmaGridAvailable) {
        setTitle("Attribute configuration");
        setHeaderText(null);
        setResizable(true);
        getDialogPane().getButtonTypes().add(ButtonType.NEXT);
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

        Button nextButton = (Button)getDialogPane().lookupButton(ButtonType.NEXT);
        // An event filter runs before the dialog's own button handling, so consuming the event
        // keeps the dialog open after a failed validation.
        nextButton.addEventFilter(ActionEvent.ACTION, event -> {
            if(!validate()) {
                event.consume();
            }
        });

        VBox root = new VBox();

        // With no classes no column is created, so getAttributeMap returns an empty map and
        // validate has no attribute names to check.
        if(!availableClasses.isEmpty()) {
            Text messageLbl = new Text(
                    "Please, specify the attribute name that NordaZo Lab should use for your class labels.\n" +
                            "You can also add more attributes and distribute your class labels to them using drag and drop."
            );
            messageLbl.setWrappingWidth(360);
            root.getChildren().add(messageLbl);
            classPane.setSpacing(10);
            root.getChildren().add(classPane);
            root.setSpacing(10);
            Button addClassBtn = new Button();
            addClassBtn.setText("+");
            addClassBtn.setTooltip(new Tooltip("Add another attribute"));
            addClassBtn.prefHeightProperty().bind(classPane.heightProperty());
            addClassBtn.setOnMouseClicked(event -> createListView("Other attribute"));
            // The button is added before any column, so inserting at size minus one places columns
            // to its left; after the next line the children are [Class, +].
            classPane.getChildren().add(addClassBtn);

            ClassListControl sourceView = createListView("Class");
            ObservableList<String> classNames = FXCollections.observableArrayList();
            classNames.addAll(availableClasses);
            sourceView.addItems(classNames);
        }

        VBox nameBox = new VBox();
        nameBox.getChildren().add(createAttributeFromNamesCheckBox);
        nameBox.getChildren().add(nameAttributeNameField);

        nameAttributeNameField.setDisable(true);
        // The binding keeps the field editable only while the checkbox is selected.
        nameAttributeNameField.disableProperty().bind(createAttributeFromNamesCheckBox.selectedProperty().not());
        nameAttributeNameField.maxWidthProperty().bind(nameBox.widthProperty());

        root.getChildren().add(nameBox);

        VBox tmaBox = new VBox();
        tmaBox.getChildren().add(exportTMACoresCheckBox);
        tmaBox.getChildren().add(addTMAAttributeCheckBox);
        tmaBox.getChildren().add(tmaAttributeNameField);
        noteBox.getChildren().add(tmaUnresolvedHierarchyNote);
        noteBox.setStyle("-fx-background-color: #ffffcc; -fx-padding:5px;");
        tmaBox.getChildren().add(noteBox);
        // Hidden until updateUnresolvedHierarchyNote finds something to report.
        noteBox.setVisible(false);

        // Without a TMA grid both checkboxes stay disabled and unselected, so getExportFlags sets
        // neither TMA bit.
        exportTMACoresCheckBox.setDisable(!tmaGridAvailable);
        addTMAAttributeCheckBox.setDisable(!tmaGridAvailable);

        tmaAttributeNameField.disableProperty().bind(addTMAAttributeCheckBox.selectedProperty().not());
        // The note is refreshed only when this checkbox is clicked, so counts set after that click
        // show up only on the next one.
        addTMAAttributeCheckBox.setOnAction(event -> updateUnresolvedHierarchyNote());
        tmaAttributeNameField.maxWidthProperty().bind(tmaBox.widthProperty());
        // Wraps the note 10 pixels narrower than the field, which leaves room for the 5px padding
        // on each side of noteBox.
        tmaUnresolvedHierarchyNote.wrappingWidthProperty().bind(tmaAttributeNameField.widthProperty().subtract(10));

        root.getChildren().add(tmaBox);

        getDialogPane().setContent(root);
    }

    /**
     * The note appears only while the checkbox is selected and at least one annotation is
     * unresolved; for example, 3 unresolved of 10 gives "3 out of 10 annotations are not
     * associated to a TMA core". Otherwise it is hidden and its text is cleared.
     */
    private void updateUnresolvedHierarchyNote() {
        if(addTMAAttributeCheckBox.isSelected() && numberOfUnresolvedAnnotations > 0) {
            String msg =
                    "Please note that " + numberOfUnresolvedAnnotations + " out of " + numberOfAnnotations + " annotations are not " +
                    "associated to a TMA core. If you want those associations, please consider to resolve the QuPath object hierarchy before export.\n\n" +
                    "You can use:\n" +
                    "Objects -> Annotations... -> Resolve Hierarchy ";
            tmaUnresolvedHierarchyNote.setText(msg);
            noteBox.setVisible(true);
        } else {
            noteBox.setVisible(false);
            tmaUnresolvedHierarchyNote.setText("");
        }
    }

    public void setNumberOfAnnotations(int n) {
        numberOfAnnotations = n;
    }

    public void setNumberOfUnresolvedAnnotations(int n) {
        numberOfUnresolvedAnnotations = n;
    }

    /**
     * Maps each class label to the attribute name of its column; if a label were in two columns,
     * the later column in controls would win, because put overwrites.
     */
    HashMap<String, String> getAttributeMap() {
        HashMap<String, String> result = new HashMap<>();
        for(ClassListControl ctrl : controls) {
            for(String classLabel : ctrl.getClassLabels()) {
                result.put(classLabel, ctrl.getAttributeName());
            }
        }
        return result;
    }

    /**
     * A null return means no attribute with region names is wanted.
     */
    String getNameAttributeName() {
        if(createAttributeFromNamesCheckBox.isSelected()) {
            return nameAttributeNameField.getText();
        }
        return null;
    }

    /**
     * Returns the field text whether or not the TMA attribute checkbox is selected.
     */
    String getTMAAttributeName() {
        return tmaAttributeNameField.getText();
    }

    /**
     * Combines the selected options as bits; with both boxes checked the value is 1 | 16 = 17.
     */
    ExportFlags getExportFlags() {
        int flags = ExportFlags.NONE;
        if(exportTMACoresCheckBox.isSelected()) {
            flags |= ExportFlags.EXPORT_CORES;
        }
        if(addTMAAttributeCheckBox.isSelected()) {
            flags |= ExportFlags.ADD_CORES_AS_ATTRIBUTES;
        }
        return new ExportFlags(flags);
    }

    /**
     * Checks run in order, and only the first failure is reported. isBlank also rejects names made
     * only of whitespace.
     */
    private boolean validate() {
        for(ClassListControl ctrl: controls) {
            if(ctrl.getAttributeName().isBlank()) {
                Dialogs.showErrorMessage("Error", "Please specify names for all attributes");
                return false;
            }
        }
        if (createAttributeFromNamesCheckBox.isSelected() &&
                nameAttributeNameField.getText().isBlank())
        {
            Dialogs.showErrorMessage("Error",
                    "Please specify a name for the attribute with the region names");
            return false;

        }
        if (addTMAAttributeCheckBox.isSelected() && tmaAttributeNameField.getText().isBlank()) {
            Dialogs.showErrorMessage("Error",
                    "Please specify a name for the attribute with the TMA cores");
            return false;
        }

        return true;
    }

    /**
     * The remove handler takes the column out of both the pane and controls, so getAttributeMap
     * and validate no longer see it.
     */
    private ClassListControl createListView(String name) {
        ClassListControl control = new ClassListControl(name);
        classPane.getChildren().add(classPane.getChildren().size() - 1, control.getRootLayout());
        control.getRemoveBtn().setOnMouseClicked(event -> {
            classPane.getChildren().remove(control.getRootLayout());
            controls.remove(control);
        });
        controls.add(control);
        return control;
    }


}
