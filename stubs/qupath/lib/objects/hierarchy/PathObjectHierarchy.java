package qupath.lib.objects.hierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import qupath.lib.objects.PathObject;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: the annotations of an image and
 * its TMA grid.
 */
public class PathObjectHierarchy {
    private final List<PathObject> annotations = new ArrayList<>();
    private TMAGrid tmaGrid;

    public Collection<PathObject> getAnnotationObjects() {
        return annotations;
    }

    public void addObject(PathObject pathObject) {
        // Adds any object as annotation, unlike QuPath.
        annotations.add(pathObject);
    }

    /**
     * Null when the image has no TMA grid.
     */
    public TMAGrid getTMAGrid() {
        return tmaGrid;
    }

    public void setTMAGrid(TMAGrid tmaGrid) {
        this.tmaGrid = tmaGrid;
    }
}
