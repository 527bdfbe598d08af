package qupath.fx.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: JavaFX thread helpers.
 */
public class FXUtils {
    /**
     * Runs the callable on the JavaFX thread, waits for it and returns its result.
     */
    public static <T> T callOnApplicationThread(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException exc) {
            throw new RuntimeException(exc);
        }
    }
}
