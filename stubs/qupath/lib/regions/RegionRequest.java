package qupath.lib.regions;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: a rectangle of an image, in
 * full-resolution pixels, to be read at a downsample.
 */
public class RegionRequest {
    private final double downsample;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    private RegionRequest(double downsample, int x, int y, int width, int height) {
        this.downsample = downsample;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The path names the image; a stand-in server holds one image, so it is not kept.
     */
    public static RegionRequest createInstance(String path, double downsample, int x, int y, int width, int height) {
        return new RegionRequest(downsample, x, y, width, height);
    }

    public double getDownsample() {
        return downsample;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
