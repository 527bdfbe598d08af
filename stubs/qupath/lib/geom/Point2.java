package qupath.lib.geom;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: a point in image pixels.
 */
public class Point2 {
    private final double x;
    private final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
