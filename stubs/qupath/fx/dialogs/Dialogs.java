package qupath.fx.dialogs;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: JavaFX alerts, shown and waited
 * for.
 */
public class Dialogs {
    public static void showErrorMessage(String title, String message) {
        Alert alert = new Alert(AlertType.ERROR, message);
        alert.setTitle(title);
        alert.showAndWait();
    }

    public static void showErrorMessage(String title, Throwable throwable) {
        showErrorMessage(title, throwable.getLocalizedMessage());
    }

    /**
     * True when the user answers Yes.
     */
    public static boolean showYesNoDialog(String title, String message) {
        Alert alert = new Alert(AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }
}
