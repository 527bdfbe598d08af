package qupath.lib.roi;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateList;
import org.locationtech.jts.geom.GeometryFactory;

import qupath.lib.geom.Point2;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: creates regions.
 */
public class ROIs {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * Repeated points are dropped and the ring is closed. The plane is not used by this stand-in;
     * callers pass null.
     */
    public static PolygonROI createPolygonROI(List<Point2> points, Object plane) {
        CoordinateList ring = new CoordinateList();
        for (Point2 point : points) {
            ring.add(new Coordinate(point.getX(), point.getY()), false);
        }
        ring.closeRing();
        return new PolygonROI(FACTORY.createPolygon(ring.toCoordinateArray()));
    }
}
