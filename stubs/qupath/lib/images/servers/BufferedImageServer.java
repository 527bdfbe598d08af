package qupath.lib.images.servers;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import qupath.lib.regions.RegionRequest;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: an image server over one image
 * file that is held in memory.
 */
public class BufferedImageServer implements ImageServer<BufferedImage> {
    private final URI uri;
    private final BufferedImage image;

    public BufferedImageServer(URI uri, BufferedImage image) {
        this.uri = uri;
        this.image = image;
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public String getPath() {
        return uri.toString();
    }

    @Override
    public Collection<URI> getURIs() {
        return List.of(uri);
    }

    /**
     * For example, 20000 pixels read at a downsample of 2.5 give 8000.
     */
    @Override
    public BufferedImage readRegion(RegionRequest request) {
        int width = (int) Math.round(request.getWidth() / request.getDownsample());
        int height = (int) Math.round(request.getHeight() / request.getDownsample());
        BufferedImage region = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = region.createGraphics();
        g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2D.drawImage(image, 0, 0, width, height, request.getX(), request.getY(),
                request.getX() + request.getWidth(), request.getY() + request.getHeight(), null);
        g2D.dispose();
        return region;
    }
}
