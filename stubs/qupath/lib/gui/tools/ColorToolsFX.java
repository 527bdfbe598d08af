package qupath.lib.gui.tools;

import javafx.scene.paint.Color;

import qupath.lib.objects.PathObject;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: colours as packed ints and as
 * JavaFX colours.
 */
public class ColorToolsFX {
    private static final int DEFAULT_COLOR = 0xff0000;

    /**
     * The object's colour, else its class's, else a default, always opaque.
     */
    public static Integer getDisplayedColorARGB(PathObject pathObject) {
        Integer color = pathObject.getColor();
        if (color == null && pathObject.getPathClass() != null) {
            color = pathObject.getPathClass().getColor();
        }
        return 0xff000000 | (color == null ? DEFAULT_COLOR : color);
    }

    public static Color getCachedColor(int argb) {
        return Color.rgb((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, (argb >>> 24) / 255.0);
    }

    public static int getRGB(Color color) {
        return (int) Math.round(color.getRed() * 255) << 16
                | (int) Math.round(color.getGreen() * 255) << 8
                | (int) Math.round(color.getBlue() * 255);
    }
}
