package qupath.lib.common;

import java.net.URI;
import java.nio.file.Path;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: general helpers.
 */
public class GeneralTools {
    /**
     * Null for a URI that names no local file, such as an image on a server.
     */
    public static Path toPath(URI uri) {
        return "file".equals(uri.getScheme()) ? Path.of(uri) : null;
    }
}
