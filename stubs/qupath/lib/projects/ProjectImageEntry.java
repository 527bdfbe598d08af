package qupath.lib.projects;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: one image of a project.
 */
public interface ProjectImageEntry<T> {
    Collection<URI> getUris() throws IOException;
}
