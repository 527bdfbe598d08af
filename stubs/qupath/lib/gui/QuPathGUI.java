package qupath.lib.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import qupath.lib.gui.extensions.QuPathExtension;
import qupath.lib.images.ImageData;
import qupath.lib.images.servers.BufferedImageServer;
import qupath.lib.objects.classes.PathClass;
import qupath.lib.projects.Project;
import qupath.lib.projects.ProjectImageEntry;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: the host's window with its menu
 * bar, the open image, the open project and the available classes. main plays the host's start.
 */
public class QuPathGUI {
    private final ObjectProperty<ImageData<BufferedImage>> imageData = new SimpleObjectProperty<>();
    private final ObservableList<PathClass> availablePathClasses = FXCollections.observableArrayList();
    private final MenuBar menuBar = new MenuBar(new Menu("Extensions"));
    private Project<BufferedImage> project;

    /**
     * Opens the image file named by the first argument (read with ImageIO), makes every argument an
     * image of the open project, and installs each extension that ServiceLoader finds.
     */
    public static void main(String[] args) throws IOException {
        BufferedImage image = args.length > 0 ? ImageIO.read(new File(args[0])) : null;
        Platform.startup(() -> {
            QuPathGUI qupath = new QuPathGUI();
            if (image != null) {
                URI uri = new File(args[0]).toURI();
                qupath.imageData.set(new ImageData<>(new BufferedImageServer(uri, image)));
                List<ProjectImageEntry<BufferedImage>> entries = new ArrayList<>();
                for (String arg : args) {
                    List<URI> uris = List.of(new File(arg).toURI());
                    entries.add(() -> uris);
                }
                qupath.project = () -> entries;
            }
            for (QuPathExtension extension : ServiceLoader.load(QuPathExtension.class)) {
                extension.installExtension(qupath);
            }
            Stage stage = new Stage();
            stage.setTitle("QuPath stand-in" + (image == null ? "" : " - " + args[0]));
            stage.setScene(new Scene(new BorderPane(null, qupath.menuBar, null, null, null), 800, 600));
            stage.show();
        });
    }

    public ImageData<BufferedImage> getImageData() {
        return imageData.get();
    }

    public ObjectProperty<ImageData<BufferedImage>> imageDataProperty() {
        return imageData;
    }

    public ObservableList<PathClass> getAvailablePathClasses() {
        return availablePathClasses;
    }

    /**
     * Returns the menu bar's menu with that name; a missing one is added when create is true and
     * null otherwise.
     */
    public Menu getMenu(String name, boolean create) {
        // Only top-level menu names match here, unlike QuPath, where a name such as
        // "Extensions>Sub" walks down to a submenu.
        for (Menu menu : menuBar.getMenus()) {
            if (menu.getText().equals(name)) {
                return menu;
            }
        }
        if (!create) {
            return null;
        }
        Menu menu = new Menu(name);
        menuBar.getMenus().add(menu);
        return menu;
    }

    /**
     * Null while no project is open.
     */
    public Project<BufferedImage> getProject() {
        return project;
    }
}
