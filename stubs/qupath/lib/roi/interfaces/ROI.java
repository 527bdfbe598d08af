package qupath.lib.roi.interfaces;

import org.locationtech.jts.geom.Geometry;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: the region of an object.
 */
public interface ROI {
    Geometry getGeometry();
}
