package qupath.lib.objects.classes;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: a classification, one instance
 * per name.
 */
public class PathClass {
    private static final Map<String, PathClass> CLASSES = new HashMap<>();
    private final String name;
    private final Integer color;

    private PathClass(String name, Integer color) {
        this.name = name;
        this.color = color;
    }

    /**
     * Returns the class of that name, creating it with the colour on first use.
     */
    public static synchronized PathClass fromString(String name, Integer rgb) {
        return CLASSES.computeIfAbsent(name, key -> new PathClass(key, rgb));
    }

    public String getName() {
        return name;
    }

    /**
     * The class's colour, or null when it has none.
     */
    public Integer getColor() {
        return color;
    }

    @Override
    public String toString() {
        return name;
    }
}
