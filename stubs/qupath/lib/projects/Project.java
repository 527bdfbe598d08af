package qupath.lib.projects;

import java.util.List;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: the images of an open project.
 */
public interface Project<T> {
    List<ProjectImageEntry<T>> getImageList();
}
