package qupath.lib.images.servers;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import qupath.lib.regions.RegionRequest;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: the pixels of an open image.
 */
public interface ImageServer<T> {
    int getWidth();

    int getHeight();

    String getPath();

    Collection<URI> getURIs();

    /**
     * Returns the requested rectangle scaled down by the request's downsample.
     */
    T readRegion(RegionRequest request) throws IOException;
}
