package qupath.lib.roi;

import org.locationtech.jts.geom.Geometry;

import qupath.lib.roi.interfaces.ROI;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: combines regions with JTS.
 */
public class RoiTools {
    public enum CombineOp { ADD, SUBTRACT }

    public static ROI combineROIs(ROI roi1, ROI roi2, CombineOp op) {
        Geometry first = roi1.getGeometry();
        Geometry result = op == CombineOp.ADD ? first.union(roi2.getGeometry()) : first.difference(roi2.getGeometry());
        return () -> result;
    }
}
