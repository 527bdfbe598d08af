package qupath.lib.roi;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

import qupath.lib.geom.Point2;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: creates regions.
 */
public class ROIs {
    static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * The plane is not used by this stand-in; callers pass null.
     */
    public static PolygonROI createPolygonROI(List<Point2> points, Object plane) {
        Coordinate[] ring = new Coordinate[points.size() + 1];
        for (int i = 0; i < points.size(); i++) {
            ring[i] = new Coordinate(points.get(i).getX(), points.get(i).getY());
        }
        ring[points.size()] = ring[0];
        return new PolygonROI(FACTORY.createPolygon(ring));
    }
}
