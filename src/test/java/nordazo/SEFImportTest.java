/*
 * Checks SEFImport, which reads a .sef file into annotations. A deflate-compressed file written
 * from SEFExport's tree must come back with the same shapes, names and colours. Hand-written
 * uncompressed files test three things: overlay regions, whose name becomes the class of their
 * subregions; counter-clockwise rings, which become holes; and the check that the file's image has
 * the open image's aspect ratio. Helpers build that JSON by string concatenation, with an identity
 * world2Px and a blank embedded JPEG.
 */
package nordazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

import qupath.lib.images.ImageData;
import qupath.lib.objects.PathObject;
import qupath.lib.roi.RoiTools;
import qupath.lib.roi.RoiTools.CombineOp;

class SEFImportTest {
    /**
     * "\\n" gives a backslash and n in this string, which the JSON text reads as an escaped
     * newline; the parsed matrix thus has one row per line, as SEFExport writes it.
     */
    private static final String IDENTITY = "1, 0, 0, 0\\n0, 1, 0, 0\\n0, 0, 1, 0\\n0, 0, 0, 1\\n";

    @TempDir
    Path folder;

    @Test
    void exportedFileImportsBackAsTheSameAnnotations() throws Exception {
        ImageData<BufferedImage> imageData = TestSupport.imageData(400, 300);
        PathObject holed = TestSupport.annotation(imageData.getHierarchy(), RoiTools.combineROIs(
                TestSupport.rectangle(10, 10, 100, 100), TestSupport.rectangle(30, 30, 20, 20), CombineOp.SUBTRACT));
        holed.setColor(0x123456);
        PathObject islands = TestSupport.annotation(imageData.getHierarchy(), RoiTools.combineROIs(
                TestSupport.rectangle(200, 10, 50, 50), TestSupport.rectangle(300, 10, 50, 50), CombineOp.ADD));
        islands.setName("Islands");
        JsonObject tree = new SEFExport(new HashMap<>(), null, imageData, "test",
                new ExportFlags(ExportFlags.NONE)).createExportTree();
        File file = folder.resolve("export.sef").toFile();
        // Closing the writer at the end of the try finishes the deflate stream; a file read before
        // that would be cut short.
        try (Writer writer = new OutputStreamWriter(new DeflaterOutputStream(new FileOutputStream(file)),
                StandardCharsets.UTF_8)) {
            writer.write(tree.toString());
        }

        List<PathObject> imported = new SEFImport(file, new Rectangle(400, 300), List.of(), "\\data\\image.png",
                false).getResultAnnotations();

        assertEquals(2, imported.size());
        assertTrue(imported.get(0).getROI().getGeometry().equalsTopo(holed.getROI().getGeometry()));
        // The unnamed annotation was exported under the name "Annotation" and is expected back
        // under it.
        assertEquals("Annotation", imported.get(0).getName());
        assertEquals(0x123456, imported.get(0).getColor());
        assertTrue(imported.get(1).getROI().getGeometry().equalsTopo(islands.getROI().getGeometry()));
        assertEquals("Islands", imported.get(1).getName());
        // Islands had no colour, so the export wrote the default red, which comes back as
        // 0xff0000.
        assertEquals(0xff0000, imported.get(1).getColor());
    }

    @Test
    void overlayNamesTheClassAndCounterClockwiseRingsAreCutOut() throws Exception {
        // The file's image is 100 by 100 and the open image 200 by 200, so every point is doubled.
        // The 40 by 40 outer ring minus the 10 by 10 counter-clockwise ring gives (1600 - 100) * 4
        // = 6000.
        File file = plainSef(100, 100, overlay("Tumor",
                region("a", "#00ff00", ring(0, 0, 40, 40), ring(10, 10, 20, 20, true)) + ","
                        + region("b", "#0000ff", ring(50, 50, 60, 60)))
                + "," + overlay("NULL", region("c", "#ff0000", ring(0, 50, 10, 60))));

        List<PathObject> imported = new SEFImport(file, new Rectangle(200, 200), List.of(), "", false)
                .getResultAnnotations();

        assertEquals(3, imported.size());
        Geometry holed = imported.get(0).getROI().getGeometry();
        assertEquals((40 * 40 - 10 * 10) * 4, holed.getArea(), 1e-6);
        assertEquals(0x00ff00, imported.get(0).getColor());
        assertEquals("Tumor", imported.get(0).getPathClass().getName());
        // Subregions keep their own names, and the overlay's name gives each one its class.
        assertEquals("b", imported.get(1).getName());
        assertEquals("Tumor", imported.get(1).getPathClass().getName());
        // An overlay named "NULL" gives its subregions no class.
        assertNull(imported.get(2).getPathClass());
    }

    @Test
    void aspectRatioMismatchThrowsUnlessIgnored() throws Exception {
        File file = plainSef(100, 100, region("a", "#00ff00", ring(10, 10, 20, 20)));
        // A 200 by 100 image does not have the file's 1:1 ratio.
        Rectangle wide = new Rectangle(200, 100);

        // The mismatch is expected from the constructor itself.
        assertThrows(DimensionMismatchException.class, () -> new SEFImport(file, wide, List.of(), "", false));
        // With true, x is scaled by 2 and y by 1, so 10..20 by 10..20 becomes 20..40 by 10..20.
        Geometry scaled = new SEFImport(file, wide, List.of(), "", true).getResultAnnotations().get(0)
                .getROI().getGeometry();
        assertEquals(new Envelope(20, 40, 10, 20), scaled.getEnvelopeInternal());
    }

    /**
     * The blank JPEG's size is what the import takes as the file's image size.
     */
    private File plainSef(int width, int height, String regions) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String json = "{\"version\": \"1\", \"data\": {\"image\": {\"world2Px\": \"" + IDENTITY + "\", \"data\": \""
                + Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "\", \"type\": \"JPG\"}, \"regions\": ["
                + regions + "]}}";
        return Files.writeString(folder.resolve("plain.sef"), json).toFile();
    }

    /**
     * An overlay has an empty polygons object of its own; its shapes are in subRegions.
     */
    private static String overlay(String name, String subRegions) {
        return "{\"metaInformation\": {\"name\": \"" + name + "\", \"Color\": \"#ffffff\", \"Produced by\": "
                + "\"Overlay-Service\"}, \"polygons\": {}, \"subRegions\": [" + subRegions + "]}";
    }

    /**
     * Rings are keyed polygon_0, polygon_1 and so on, in the order given; the first is the outer
     * ring.
     */
    private static String region(String name, String color, String... rings) {
        StringBuilder polygons = new StringBuilder();
        for (int i = 0; i < rings.length; i++) {
            polygons.append(i == 0 ? "" : ", ").append("\"polygon_").append(i).append("\": ").append(rings[i]);
        }
        return "{\"metaInformation\": {\"name\": \"" + name + "\", \"Color\": \"" + color + "\"}, \"polygons\": {"
                + polygons + "}}";
    }

    /**
     * Without ccw the corners run x0,y0 then x0,y1, x1,y1, x1,y0.
     */
    private static String ring(int x0, int y0, int x1, int y1) {
        return ring(x0, y0, x1, y1, false);
    }

    /**
     * A rectangle's corners, counter-clockwise as JTS's Orientation sees them when ccw is set.
     */
    private static String ring(int x0, int y0, int x1, int y1, boolean ccw) {
        // For 10,10 to 20,20 with ccw this gives "10,10", "20,10", "20,20", "10,20"; the ring is
        // left open, with no repeated first point.
        String middle = ccw ? x1 + "," + y0 + "\", \"" + x1 + "," + y1 + "\", \"" + x0 + "," + y1
                : x0 + "," + y1 + "\", \"" + x1 + "," + y1 + "\", \"" + x1 + "," + y0;
        return "[\"" + x0 + "," + y0 + "\", \"" + middle + "\"]";
    }
}
