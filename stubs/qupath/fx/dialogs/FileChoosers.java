package qupath.fx.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: JavaFX file choosers, which give
 * null when cancelled.
 */
public class FileChoosers {
    /**
     * An extension such as ".sef" filters the files *.sef.
     */
    public static ExtensionFilter createExtensionFilter(String description, String... extensions) {
        List<String> patterns = new ArrayList<>();
        for (String extension : extensions) {
            patterns.add("*" + extension);
        }
        return new ExtensionFilter(description, patterns);
    }

    public static File promptForFile(String title, ExtensionFilter... filters) {
        return createChooser(title, filters).showOpenDialog(null);
    }

    public static File promptToSaveFile(String title, File initial, ExtensionFilter... filters) {
        FileChooser chooser = createChooser(title, filters);
        chooser.setInitialFileName(initial.getName());
        return chooser.showSaveDialog(null);
    }

    private static FileChooser createChooser(String title, ExtensionFilter... filters) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().addAll(filters);
        return chooser;
    }
}
