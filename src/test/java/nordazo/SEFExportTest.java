/*
 * Checks how SEFExport turns an open image and its annotations into a JSON tree. It covers which
 * regions go in and how holes, separate parts, colours, names and class attributes are written. It
 * also checks that a large image is embedded downscaled, with a reference to the full-size file,
 * and that an export with no area annotations is refused. Other tests drive
 * ArrangeClassLabelDialog through its controls on the JavaFX thread and check the attribute map,
 * name attribute and export flags it yields. Helpers at the end find controls by their text and
 * decode the embedded image, the base64 attributes and the point rings.
 */
package nordazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.text.Text;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

import qupath.fx.utils.FXUtils;
import qupath.lib.images.ImageData;
import qupath.lib.images.servers.BufferedImageServer;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.TMACoreObject;
import qupath.lib.objects.classes.PathClass;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;
import qupath.lib.roi.RoiTools;
import qupath.lib.roi.RoiTools.CombineOp;

class SEFExportTest {
    /**
     * The extension's name; every exported region is expected to carry it under metaInformation's
     * "Produced by".
     */
    private static final String PRODUCER = new ExportToNordaZoExtension().getName();

    @BeforeAll
    static void startJavaFX() {
        TestSupport.startJavaFX();
    }

    @Test
    void exportsAreaAnnotationsWithTheDialogsChoices() throws Exception {
        ImageData<BufferedImage> imageData = TestSupport.imageData(400, 300);
        PathObjectHierarchy hierarchy = imageData.getHierarchy();
        // A 100 by 100 square minus a 20 by 20 square at 30,30 gives one polygon with an outer
        // ring and one hole.
        PathObject holed = TestSupport.annotation(hierarchy, RoiTools.combineROIs(TestSupport.rectangle(10, 10, 100, 100),
                TestSupport.rectangle(30, 30, 20, 20), CombineOp.SUBTRACT));
        // The object has no colour of its own, so the expected #00ff00 comes from its class.
        holed.setPathClass(PathClass.fromString("Tumor", 0x00ff00));
        PathObject islands = TestSupport.annotation(hierarchy, RoiTools.combineROIs(TestSupport.rectangle(200, 10, 50, 50),
                TestSupport.rectangle(300, 10, 50, 50), CombineOp.ADD));
        // This class has no colour, so the object's own blue is expected as #0000ff.
        islands.setPathClass(PathClass.fromString("Tumor", null));
        islands.setColor(0x0000ff);
        // This region has no class and no colour; it is expected under its own name with red
        // #ff0000 and with only a Name attribute.
        TestSupport.annotation(hierarchy, TestSupport.rectangle(10, 200, 40, 40)).setName("Region A");
        // A point has no area, so it is expected to be left out; that leaves three regions.
        TestSupport.annotation(hierarchy, () -> new GeometryFactory().createPoint(new Coordinate(5, 5)));

        // The dialog's controls are created and read on the JavaFX application thread, and
        // callOnApplicationThread waits there and hands back the exporter.
        SEFExport exporter = FXUtils.callOnApplicationThread(() -> {
            ArrangeClassLabelDialog dialog = new ArrangeClassLabelDialog(List.of("Tumor"), false);
            // Ticking this box makes the dialog's name attribute "Name", which gives the named
            // region its attribute.
            tick(dialog, "Create NordaZo Lab attribute with the region names:");
            return new SEFExport(dialog.getAttributeMap(), dialog.getNameAttributeName(), imageData,
                    PRODUCER, dialog.getExportFlags());
        });
        JsonObject tree = exporter.createExportTree();

        assertEquals("1", tree.get("version").getAsString());
        JsonObject data = tree.getAsJsonObject("data");
        JsonObject image = data.getAsJsonObject("image");
        // The image is embedded at full size, so world2Px is the 4 by 4 identity matrix written as
        // text, one row per line.
        assertEquals("1, 0, 0, 0\n0, 1, 0, 0\n0, 0, 1, 0\n0, 0, 0, 1\n", image.get("world2Px").getAsString());
        assertEquals("JPG", image.get("type").getAsString());
        assertEquals(400, embeddedImage(tree).getWidth());
        // A 400-pixel-wide image needs no downscaling, so no external reference is expected.
        assertFalse(data.has("externalImage"));

        JsonArray regions = data.getAsJsonArray("regions");
        assertEquals(3, regions.size());
        JsonObject holedRegion = regions.get(0).getAsJsonObject();
        // Tumor maps to the default attribute "Class"; each attribute value is stored as base64
        // and decoded by the helper.
        assertEquals(Map.of("Class", "Tumor"), attributes(holedRegion));
        assertMeta(holedRegion, "Annotation", "#00ff00");
        // polygon_1 is the hole; each point is an "x,y" string and the ring repeats its first
        // point at the end, so the four corners give five entries.
        assertEquals(List.of("30.0,30.0", "50.0,30.0", "50.0,50.0", "30.0,50.0", "30.0,30.0"),
                ring(holedRegion, "polygon_1"));
        assertEquals(5, ring(holedRegion, "polygon_0").size());

        JsonObject islandsRegion = regions.get(1).getAsJsonObject();
        assertMeta(islandsRegion, "Annotation", "#0000ff");
        // Two separate squares become two polygons in one region; 350,60 is the second square's
        // far corner (300 + 50, 10 + 50).
        assertEquals(2, islandsRegion.getAsJsonObject("polygons").size());
        assertTrue(ring(islandsRegion, "polygon_1").contains("350.0,60.0"));

        JsonObject namedRegion = regions.get(2).getAsJsonObject();
        assertEquals(Map.of("Name", "Region A"), attributes(namedRegion));
        assertMeta(namedRegion, "Region A", "#ff0000");
    }

    @Test
    void largeImageIsEmbeddedDownsampledWithAnExternalReference() throws Exception {
        ImageData<BufferedImage> imageData = TestSupport.imageData(16000, 100);
        TestSupport.annotation(imageData.getHierarchy(), TestSupport.rectangle(1000, 10, 2000, 80));

        // No attributes, no name attribute and no flags.
        JsonObject tree = new SEFExport(new HashMap<>(), null, imageData, PRODUCER,
                new ExportFlags(ExportFlags.NONE)).createExportTree();

        JsonObject external = tree.getAsJsonObject("data").getAsJsonObject("externalImage");
        // The reference is the path part of the image's file URI, and the full size is kept beside
        // it.
        assertEquals("/data/image.png", external.get("referencePath").getAsString());
        assertEquals(16000, external.get("widthPixels").getAsInt());
        assertEquals(100, external.get("heightPixels").getAsInt());
        assertTrue(external.get("world2Px").getAsString().startsWith("2.0, 0, 0, 0\n0, 2.0, 0, 0\n"));
        BufferedImage embedded = embeddedImage(tree);
        assertEquals(8000, embedded.getWidth());
        assertEquals(50, embedded.getHeight());
        JsonObject region = tree.getAsJsonObject("data").getAsJsonArray("regions").get(0).getAsJsonObject();
        assertTrue(ring(region, "polygon_0").containsAll(List.of("500.0,5.0", "1500.0,45.0")));

        // An image on a server that is wide enough to get an external entry is expected to have an
        // empty referencePath, since its URI names no local file.
        ImageData<BufferedImage> remote = new ImageData<>(new BufferedImageServer(URI.create("https://server/image.tif"),
                new BufferedImage(8002, 100, BufferedImage.TYPE_INT_RGB)));
        TestSupport.annotation(remote.getHierarchy(), TestSupport.rectangle(10, 10, 20, 20));
        tree = new SEFExport(new HashMap<>(), null, remote, PRODUCER, new ExportFlags(ExportFlags.NONE)).createExportTree();
        assertEquals("", tree.getAsJsonObject("data").getAsJsonObject("externalImage").get("referencePath").getAsString());
    }

    @Test
    void refusesAnExportWithoutAreaAnnotations() {
        ImageData<BufferedImage> imageData = TestSupport.imageData(40, 30);
        TestSupport.annotation(imageData.getHierarchy(), () -> new GeometryFactory().createPoint(new Coordinate(5, 5)));

        SEFExport exporter = new SEFExport(new HashMap<>(), null, imageData, PRODUCER,
                new ExportFlags(ExportFlags.NONE));
        // The constructor accepts the point-only hierarchy; the refusal is expected from
        // createExportTree.
        assertThrows(NoAnnotationException.class, exporter::createExportTree);
    }

    @Test
    void tmaFlagsExportCoresAndNameTheEnclosingCore() throws Exception {
        ImageData<BufferedImage> imageData = TestSupport.imageData(400, 300);
        TMACoreObject core = new TMACoreObject(TestSupport.rectangle(0, 0, 100, 100), "A-1");
        core.setPathClass(PathClass.fromString("Positive", null));
        // The TMA grid here holds the one core, which covers 0,0 to 100,100.
        imageData.getHierarchy().setTMAGrid(() -> List.of(core));
        PathObject cell = TestSupport.annotation(imageData.getHierarchy(), TestSupport.rectangle(10, 10, 20, 20));
        cell.setName("Cell");
        // Making the annotation a child of the core links it to its enclosing core, whose name
        // "A-1" is expected as the Core attribute.
        core.addChildObject(cell);

        SEFExport exporter = new SEFExport(new HashMap<>(), "Name", imageData, PRODUCER,
                new ExportFlags(ExportFlags.EXPORT_CORES | ExportFlags.ADD_CORES_AS_ATTRIBUTES));
        // The attribute name is set before createExportTree, which reads it.
        exporter.setTMAAttributeName("Core");
        JsonArray regions = exporter.createExportTree().getAsJsonObject("data").getAsJsonArray("regions");

        // The annotation comes first, then the core region, named after the core and carrying no
        // attributes even though the core has a class.
        assertEquals(2, regions.size());
        assertEquals(Map.of("Name", "Cell", "Core", "A-1"), attributes(regions.get(0).getAsJsonObject()));
        JsonObject coreRegion = regions.get(1).getAsJsonObject();
        assertEquals("A-1", coreRegion.getAsJsonObject("metaInformation").get("name").getAsString());
        assertFalse(coreRegion.has("attributes"));
    }

    @Test
    void dialogChoicesGiveTheExportSettings() {
        FXUtils.callOnApplicationThread(() -> {
            // true makes the TMA check boxes usable; with false they are disabled, as the last
            // part of this test shows.
            ArrangeClassLabelDialog dialog = new ArrangeClassLabelDialog(List.of("Tumor", "Stroma"), true);
            // These counts feed the note checked below: 1 unresolved out of 3.
            dialog.setNumberOfAnnotations(3);
            dialog.setNumberOfUnresolvedAnnotations(1);
            // Every class starts under the default attribute "Class", and no name attribute is
            // chosen until its box is ticked.
            assertEquals(Map.of("Tumor", "Class", "Stroma", "Class"), dialog.getAttributeMap());
            assertNull(dialog.getNameAttributeName());
            assertFalse(dialog.getExportFlags().hasFlag(ExportFlags.EXPORT_CORES));

            // handle(null) calls the button's click handler directly; the test expects it to add a
            // second list for the attribute "Other attribute".
            find(dialog, ".button", "+").getOnMouseClicked().handle(null);
            // The first list found holds the classes of "Class", the second the new attribute;
            // moving Stroma from one to the other remaps it.
            List<Node> lists = List.copyOf(dialog.getDialogPane().lookupAll(".list-view"));
            ((ListView<?>) lists.get(0)).getItems().remove("Stroma");
            ((ListView<String>) lists.get(1)).getItems().add("Stroma");
            assertEquals(Map.of("Tumor", "Class", "Stroma", "Other attribute"), dialog.getAttributeMap());

            tick(dialog, "Create NordaZo Lab attribute with the region names:");
            tick(dialog, "Export TMA cores as regions");
            tick(dialog, "Add TMA core attribute to annotations");
            assertTrue(dialog.getDialogPane().lookupAll("Text").stream().map(Text.class::cast)
                    .anyMatch(note -> note.getText().startsWith("Please note that 1 out of 3 annotations")));
            assertEquals("Name", dialog.getNameAttributeName());
            // hasFlag is given both flags ORed together, and the test expects true once both boxes
            // are ticked.
            assertTrue(dialog.getExportFlags().hasFlag(ExportFlags.EXPORT_CORES | ExportFlags.ADD_CORES_AS_ATTRIBUTES));

            // With no classes and no TMA grid, the core box is disabled and the map is empty.
            ArrangeClassLabelDialog withoutGrid = new ArrangeClassLabelDialog(List.of(), false);
            assertTrue(find(withoutGrid, ".check-box", "Export TMA cores as regions").isDisable());
            assertEquals(Map.of(), withoutGrid.getAttributeMap());
            return null;
        });
    }

    /**
     * fire() toggles the check box and fires its action, as a click would.
     */
    private static void tick(ArrangeClassLabelDialog dialog, String text) {
        ((CheckBox) find(dialog, ".check-box", text)).fire();
    }

    /**
     * Finds by CSS selector the first control whose text matches exactly; orElseThrow fails the
     * test when none does. The selector must match only Labeled nodes, or the cast fails.
     */
    private static Labeled find(ArrangeClassLabelDialog dialog, String selector, String text) {
        return dialog.getDialogPane().lookupAll(selector).stream().map(Labeled.class::cast)
                .filter(node -> text.equals(node.getText())).findFirst().orElseThrow();
    }

    /**
     * The image is stored as base64 text of the encoded file (JPG here), which ImageIO reads back.
     */
    private static BufferedImage embeddedImage(JsonObject tree) throws Exception {
        String data = tree.getAsJsonObject("data").getAsJsonObject("image").get("data").getAsString();
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
    }

    /**
     * Each attribute is an object whose raw_data is base64 of UTF-8 text.
     */
    private static Map<String, String> attributes(JsonObject region) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : region.getAsJsonObject("attributes").entrySet()) {
            String raw = ((JsonObject) entry.getValue()).get("raw_data").getAsString();
            result.put(entry.getKey(), new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void assertMeta(JsonObject region, String name, String color) {
        JsonObject meta = region.getAsJsonObject("metaInformation");
        assertEquals(name, meta.get("name").getAsString());
        assertEquals(color, meta.get("Color").getAsString());
        assertEquals(PRODUCER, meta.get("Produced by").getAsString());
    }

    /**
     * Returns the ring under a polygons key as its list of "x,y" strings.
     */
    private static List<String> ring(JsonObject region, String key) {
        return region.getAsJsonObject("polygons").getAsJsonArray(key).asList().stream()
                .map(point -> point.getAsString()).collect(Collectors.toList());
    }
}
