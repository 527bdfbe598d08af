package qupath.lib.objects;

import qupath.lib.roi.interfaces.ROI;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: creates objects.
 */
public class PathObjects {
    public static PathObject createAnnotationObject(ROI roi) {
        // A plain PathObject, unlike QuPath's PathAnnotationObject.
        return new PathObject(roi);
    }
}
