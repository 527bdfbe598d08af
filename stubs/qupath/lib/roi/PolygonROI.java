package qupath.lib.roi;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

import qupath.lib.roi.interfaces.ROI;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: a region bounded by one ring.
 */
public class PolygonROI implements ROI {
    private final Polygon polygon;

    PolygonROI(Polygon polygon) {
        this.polygon = polygon;
    }

    @Override
    public Geometry getGeometry() {
        return polygon;
    }
}
