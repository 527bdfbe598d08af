package qupath.lib.objects;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: hierarchy look-ups.
 */
public class PathObjectTools {
    /**
     * The nearest TMA core above the object, or null when there is none.
     */
    public static TMACoreObject getAncestorTMACore(PathObject pathObject) {
        for (PathObject parent = pathObject.parent; parent != null; parent = parent.parent) {
            if (parent.isTMACore()) {
                return (TMACoreObject) parent;
            }
        }
        return null;
    }
}
