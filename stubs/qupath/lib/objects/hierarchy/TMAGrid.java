package qupath.lib.objects.hierarchy;

import java.util.List;

import qupath.lib.objects.TMACoreObject;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: the cores of a tissue microarray.
 */
public interface TMAGrid {
    List<TMACoreObject> getTMACoreList();
}
