package qupath.lib.common;

import java.net.URI;
import java.nio.file.Path;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: general helpers.
 */
public class GeneralTools {
    public static Path toPath(URI uri) {
        return Path.of(uri);
    }
}
