/*
 * Adds an export and an import entry to the Extensions menu; both are enabled only while an image
 * is open. Export shows the attribute dialog on the FX thread, stops on Cancel, and passes the
 * attribute map, the region-name attribute, the TMA attribute name and the flags to SEFExport.
 * Import asks for a .sef file and builds an SEFImport from the image size, the current image path
 * and the project's image paths. On an aspect ratio mismatch it asks the user and, if they agree,
 * builds it again with its last argument set to true. The imported annotations go into the
 * hierarchy, and any new classes are registered.
 */
package nordazo;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import qupath.fx.dialogs.Dialogs;
import qupath.fx.dialogs.FileChoosers;
import qupath.fx.utils.FXUtils;
import qupath.lib.common.GeneralTools;
import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.extensions.QuPathExtension;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.PathObjectTools;
import qupath.lib.objects.classes.PathClass;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;
import qupath.lib.projects.Project;
import qupath.lib.projects.ProjectImageEntry;

/**
 * Adds the NordaZo Lab export and import entries to the Extensions menu.
 */
public class ExportToNordaZoExtension implements QuPathExtension {
    @Override
    public void installExtension(QuPathGUI qupath) {

        MenuItem exportItem = new MenuItem("Export annotations to NordaZo Lab");
        exportItem.setOnAction(event -> {
            ArrangeClassLabelDialog dialog = showClassAssignmentDialog(qupath.getImageData().getHierarchy());
            // Any result other than CANCEL goes on to the export.
            if(dialog.getResult() == ButtonType.CANCEL) {
                return;
            }

            HashMap<String, String> attributeMap = dialog.getAttributeMap();
            String nameAttribute = dialog.getNameAttributeName();
            SEFExport exporter =
                    new SEFExport(attributeMap, nameAttribute, qupath.getImageData(),
                            getName(), dialog.getExportFlags() );
            exporter.setTMAAttributeName(dialog.getTMAAttributeName());
            exporter.exportAnnotations();
        });

        MenuItem importItem = new MenuItem("Import annotations from NordaZo Lab");
        importItem.setOnAction(event -> {
            try {
                String title = "Choose NordaZo Lab .sef file";
                String filterName = "NordaZo exchange format";
                String ext = ".sef";
                File input = FileChoosers.promptForFile(title,
                        FileChoosers.createExtensionFilter(filterName, ext));
                // A null file means the chooser was dismissed, so nothing is imported.
                if (input == null) {
                    return;
                }
                // The full image size, placed at origin 0,0, is passed as the bounds of the
                // import.
                int width = qupath.getImageData().getServer().getWidth();
                int height = qupath.getImageData().getServer().getHeight();

                Collection<URI> fileURIs = qupath.getImageData().getServer().getURIs();
                // Only the first URI of the server is used as the current image path.
                // It takes backslashes, since SEFImport compares paths in that form.
                // An image that is no local file has no path, and no reference path matches it.
                Path currentPath = GeneralTools.toPath(fileURIs.iterator().next());
                String currentFilePath = currentPath == null ? null : currentPath.toString().replace("/", "\\");

                SEFImport importer = null;
                // These paths use the same backslash form as currentFilePath.
                List<String> loadedImages = getImagesOpenedInCurrentProject(qupath);
                try {
                    importer =
                            new SEFImport(input, new Rectangle(width, height), loadedImages, currentFilePath, false);
                } catch (DimensionMismatchException exc) {
                    String msg = "The aspect ratio of the shown image does not match with the .sef file. " +
                            "Very likely this sef file belongs to a different image. Do you still want to import?";
                    boolean shouldContinue = Dialogs.showYesNoDialog("File mismatch", msg);
                    if (!shouldContinue) {
                        return;
                    }
                    // Builds the importer again with its last argument set to true, after the user
                    // has accepted the mismatch.
                    importer =
                            new SEFImport(input, new Rectangle(width, height), loadedImages, currentFilePath, true);
                }

                // Each annotation's class is added to the available classes only if it is missing,
                // so the list gets no duplicates.
                for (PathObject annotation : importer.getResultAnnotations()) {
                    qupath.getImageData().getHierarchy().addObject(annotation);
                    PathClass pathClass = annotation.getPathClass();
                    if (pathClass != null) {
                        ObservableList<PathClass> availableClasses = qupath.getAvailablePathClasses();
                        if (!availableClasses.contains(pathClass)) {
                            availableClasses.add(pathClass);
                        }
                    }
                }

            }
            catch (IOException ex) {
                // Any IOException from choosing the file, listing project images or building the
                // importer ends up in this error dialog.
                Dialogs.showErrorMessage("Failed to import from .sef file", ex);
            }
        });

        Menu menu = qupath.getMenu("Extensions", false);

        // Because of these bindings the handlers run only while image data is present.
        exportItem.disableProperty().bind(qupath.imageDataProperty().isNull());
        importItem.disableProperty().bind(qupath.imageDataProperty().isNull());
        menu.getItems().add(exportItem);
        menu.getItems().add(importItem);
    }

    /**
     * Called off the FX thread, this runs itself again on that thread and returns that dialog. The
     * counts are set through the setters before showAndWait.
     */
    private static ArrangeClassLabelDialog showClassAssignmentDialog(PathObjectHierarchy hierarchy) {
        if (Platform.isFxApplicationThread()) {
            List<String> assignedClasses = getAssignedClasses(hierarchy);
            boolean tmaGridAvailable = hierarchy.getTMAGrid() != null;
            int numberOfAnnotations = getNumberOfAnnotations(hierarchy);
            int numberOfUnresolvedAnnotations = getNumberOfUnresolvedAnnotations(hierarchy);

            ArrangeClassLabelDialog dialog = new ArrangeClassLabelDialog(assignedClasses, tmaGridAvailable);
            dialog.setNumberOfAnnotations(numberOfAnnotations);
            dialog.setNumberOfUnresolvedAnnotations(numberOfUnresolvedAnnotations);
            dialog.showAndWait();
            return dialog;
        }
        else {
            return FXUtils.callOnApplicationThread(() -> { return showClassAssignmentDialog(hierarchy); });
        } 
    }

    /**
     * The set removes repeated class names; the order of the returned list follows HashSet
     * iteration, not the order of the annotations.
     */
    private static List<String> getAssignedClasses(PathObjectHierarchy hierarchy) {
        HashSet<String> assignedClasses = new HashSet<>();
        for(PathObject an: hierarchy.getAnnotationObjects()){
            if(an.getPathClass() != null) {
                assignedClasses.add(an.getPathClass().getName());
            }
        }
        return new ArrayList<String>(assignedClasses);
    }

    private static int getNumberOfAnnotations(PathObjectHierarchy hierarchy) {
        return hierarchy.getAnnotationObjects().size();
    }

    /**
     * An annotation counts as unresolved when it has no TMA core ancestor in the hierarchy.
     */
    private static int getNumberOfUnresolvedAnnotations(PathObjectHierarchy hierarchy) {
        int count = 0;
        for (PathObject an: hierarchy.getAnnotationObjects()) {
            PathObject tmaCore = PathObjectTools.getAncestorTMACore(an);
            if(tmaCore == null) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String getName() {
        return "QuPathToNordaZo (" + getPluginVersion() + ")";
    }

    /**
     * Reads the first line of version.txt. A missing resource, an empty file or any read failure
     * throws inside the try, so the result is "Unknown".
     */
    private String getPluginVersion() {
        try (InputStream  input = getClass().getClassLoader().getResourceAsStream("version.txt")) {
            assert (input != null);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            return reader.readLine().trim();
        } catch (Exception exc) {
            return  "Unknown";
        }
    }

    @Override
    public String getDescription() {
        return "Export QuPath annotations to NordaZo Lab";
    }


    /**
     * Collects the local file path of every URI of every project image, in backslash form; with no
     * project open the list is empty.
     */
    List<String> getImagesOpenedInCurrentProject(QuPathGUI qupath) throws IOException {
        Project<BufferedImage> project = qupath.getProject();
        List<String> imagePaths = new ArrayList<>();
        if (project != null) {
            for (ProjectImageEntry<BufferedImage> entry : project.getImageList()) {
                for (URI uri : entry.getUris())  {
                    // Images that are no local file, such as those on a server, have no path.
                    Path path = GeneralTools.toPath(uri);
                    if (path != null)
                        imagePaths.add(path.toString().replace("/", "\\"));
                }
            }
        }
        return imagePaths;
    }
}
