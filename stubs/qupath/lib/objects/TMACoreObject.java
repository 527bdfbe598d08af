package qupath.lib.objects;

import qupath.lib.roi.interfaces.ROI;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: one named core of a TMA grid.
 */
public class TMACoreObject extends PathObject {
    public TMACoreObject(ROI roi, String name) {
        super(roi);
        setName(name);
    }

    @Override
    public boolean isTMACore() {
        return true;
    }
}
