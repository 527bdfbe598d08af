package qupath.lib.objects;

import qupath.lib.objects.classes.PathClass;
import qupath.lib.roi.interfaces.ROI;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: an object of the hierarchy with
 * its region, name, class, colour and parent.
 */
public class PathObject {
    private final ROI roi;
    private String name;
    private PathClass pathClass;
    private Integer color;
    PathObject parent;

    PathObject(ROI roi) {
        this.roi = roi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PathClass getPathClass() {
        return pathClass;
    }

    public void setPathClass(PathClass pathClass) {
        this.pathClass = pathClass;
    }

    /**
     * The object's own colour, or null when it has none.
     */
    public Integer getColor() {
        return color;
    }

    public void setColor(Integer rgb) {
        color = rgb;
    }

    public ROI getROI() {
        return roi;
    }

    public boolean isTMACore() {
        return false;
    }

    /**
     * Puts the child below this object, as the hierarchy does with an annotation inside a TMA core.
     */
    public void addChildObject(PathObject child) {
        // Only sets the parent; QuPath also adds the child to its child list.
        child.parent = this;
    }

    @Override
    public String toString() {
        return (name == null ? "Annotation" : name) + " (" + roi.getGeometry().getGeometryType() + ")";
    }
}
