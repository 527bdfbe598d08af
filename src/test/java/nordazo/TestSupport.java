/*
 * Starts JavaFX once for all test classes in the JVM, gives each test an image held in memory
 * under a local file URI, and builds annotations and rectangles for them.
 */
package nordazo;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.List;

import javafx.application.Platform;

import qupath.lib.geom.Point2;
import qupath.lib.images.ImageData;
import qupath.lib.images.servers.BufferedImageServer;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.PathObjects;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;
import qupath.lib.roi.PolygonROI;
import qupath.lib.roi.ROIs;
import qupath.lib.roi.interfaces.ROI;

/**
 * Builds the host's state that the tests share: JavaFX, an open image and rectangular regions.
 */
class TestSupport {
    static void startJavaFX() {
        try {
            // Platform.startup throws IllegalStateException when JavaFX is already running, so a
            // second test class only reaches the catch.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Started by an earlier test class.
        }
    }

    static ImageData<BufferedImage> imageData(int width, int height) {
        // A file URI makes the image count as local, so exports reference it as "/data/image.png".
        return new ImageData<>(new BufferedImageServer(URI.create("file:/data/image.png"),
                new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)));
    }

    static PathObject annotation(PathObjectHierarchy hierarchy, ROI roi) {
        PathObject annotation = PathObjects.createAnnotationObject(roi);
        hierarchy.addObject(annotation);
        return annotation;
    }

    /**
     * A rectangle whose points run clockwise on screen.
     */
    static PolygonROI rectangle(double x, double y, double width, double height) {
        // Four corners without a repeated closing point and with no image plane; rectangle(10, 10,
        // 100, 100) gives 10,10, 110,10, 110,110 and 10,110.
        return ROIs.createPolygonROI(List.of(new Point2(x, y), new Point2(x + width, y),
                new Point2(x + width, y + height), new Point2(x, y + height)), null);
    }
}
