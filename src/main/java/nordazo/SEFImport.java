/*
 * Turns a .sef file into QuPath annotations, all within the constructor. The constructor reads the
 * JSON root, builds a transform from sef polygon coordinates to QuPath pixels, and asks the user
 * to confirm if the file's reference image path differs from the open image. It then walks the
 * region tree recursively. Overlay regions supply a class name to the regions beneath them, and
 * every other region becomes one annotation whose polygons are merged into a single ROI. The
 * annotations collect in a list that getResultAnnotations returns once construction has finished.
 */
package nordazo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javafx.scene.paint.Color;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.CoordinateXY;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qupath.fx.dialogs.Dialogs;
import qupath.lib.geom.Point2;
import qupath.lib.gui.tools.ColorToolsFX;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.PathObjects;
import qupath.lib.objects.classes.PathClass;
import qupath.lib.roi.PolygonROI;
import qupath.lib.roi.ROIs;
import qupath.lib.roi.RoiTools;
import qupath.lib.roi.interfaces.ROI;

public class SEFImport {    
    private static final Logger logger = LoggerFactory.getLogger(SEFImport.class);
    /**
     * Set by setupTransform before any region is parsed, because importAnnotation maps every point
     * through it.
     */
    private AffineTransform transform;
    /**
     * Stays empty when the user declines the path check or the file has no importable regions.
     */
    private ArrayList<PathObject> resultAnnotations = new ArrayList<PathObject>();
    private String currentFilePath;
    private List<String> loadedImagesInProject;

    /**
     * The aspect ratio check runs before the path check, so a DimensionMismatchException is thrown
     * even when the user would have declined the import.
     */
    public SEFImport(File filename, Rectangle qupathDimension, List<String> loadedImages, String filePath, boolean ignoreAspectRatio) throws IOException {
        JsonObject root = null;
        try {
            // A JsonSyntaxException from the inflated read triggers a second read of the same file
            // as plain UTF-8 JSON. Other exceptions propagate to the caller.
            root = readCompressed(filename);
        }
        catch (JsonSyntaxException exc) {
            // Failed, may be uncompressed
            root = readUncompressed(filename);
        }
        
        currentFilePath = filePath;
        loadedImagesInProject = loadedImages;

        Rectangle sefDimension = getSefImageDimension(root);
        AffineTransform sefTransform = getSefTransform(root);
        setupTransform(sefTransform, sefDimension, qupathDimension, ignoreAspectRatio);
        if (!checkFilePath(root)) {
            logger.warn("User declined annotation import due to mismatch between the currently opened image to "+
            "import into, and the reference image path stored in the sef file.");
            return;
        }
        
        // Top-level regions start without an overlay class; parseRegion passes one down as it
        // recurses.
        for (JsonElement rootRegion : getRootRegions(root))
            parseRegion(rootRegion.getAsJsonObject(), null);
    }
    
    /**
     * Inflates the zlib stream written by SEFExport.writeCompressed and parses the result as UTF-8
     * JSON.
     */
    private JsonObject readCompressed(File filename) throws IOException {
        // The streams are closed even when parsing fails.
        try (FileInputStream input = new FileInputStream(filename);
                InflaterInputStream zipStream = new InflaterInputStream(input);
                Reader reader = new InputStreamReader(zipStream, StandardCharsets.UTF_8)) {
            Gson gson = new Gson();
            JsonObject root = gson.fromJson(reader, JsonObject.class);

            return root;
        }
    }
    
    private JsonObject readUncompressed(File filename) throws IOException {
        try (FileInputStream input = new FileInputStream(filename);
                Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            Gson gson = new Gson();
            JsonObject root = gson.fromJson(reader, JsonObject.class);

            return root;
        }
    }
    
    /**
     * Only the ImageIO reader's width and height for image 0 are used, so the pixels need not be
     * decoded. If no reader recognises the decoded bytes, an IOException is thrown.
     */
    private Rectangle getSefImageDimension(JsonObject root) throws IOException {
        String base64Data = root.getAsJsonObject("data").getAsJsonObject("image").get("data").getAsString();
        byte[] imageBuffer = Base64.getDecoder().decode(base64Data);
        ByteArrayInputStream bais = new ByteArrayInputStream(imageBuffer);
        ImageInputStream imis = ImageIO.createImageInputStream(bais);
        Iterator<ImageReader> readers = ImageIO.getImageReaders(imis);
        if (readers.hasNext()) {
            ImageReader reader = readers.next();
            try {
                reader.setInput(imis);
                return new Rectangle(reader.getWidth(0), reader.getHeight(0));
            }
            finally {
                reader.dispose();
                imis.close();
                bais.close();
            }
        }
        else
            throw new IOException("Could not get dimensions of image in sef file.");
    }
    
    /**
     * A missing world2Px gives the identity, so sef coordinates are then treated as pixels of the
     * embedded image.
     */
    private AffineTransform getSefTransform(JsonObject root) {
        JsonObject imageObject = root.getAsJsonObject("data").getAsJsonObject("image");
        if (!imageObject.has("world2Px"))
            return new AffineTransform(); // Identity transform
            
        String matrixString = imageObject.get("world2Px").getAsString();
        // Exported sef files have a fixed format
        String[] rows = matrixString.split("\n");
        // The assertions here and in parseRow are checked only when assertions are enabled;
        // otherwise only the first two rows are read.
        assert(rows.length == 4);
        
        // Only columns 0, 1 and 3 of the first two rows are used. The rows SEFExport writes for
        // the embedded image ("1, 0, 0, 0" and "0, 1, 0, 0") give the identity.
        Float[] firstRow = parseRow(rows[0]);
        Float[] secondRow = parseRow(rows[1]);
        
        // NordaZo provides a 4x4 matrix:
        //      /a b 0 c\
        //      |d e 0 f |
        //      |0 0 1 0 |
        //      \0 0 0 1/
        // whereas Java only uses a 3x3 matrix:
        //      /a b c\
        //      |d e f|
        //      \0 0 1/
        return new AffineTransform(firstRow[0], secondRow[0], firstRow[1], secondRow[1], 
                firstRow[3], secondRow[3]);
    }

    /**
     * Scales the embedded image's size up to the QuPath image's size. For example, QuPath
     * 16000x12000 and sef 8000x6000 give scale 2 on both axes, and 12000/2 - 6000 = 0 passes the
     * check. A sef height of 5000 would differ by 1000 and throw unless ignoreAspectRatio is set.
     */
    private void setupTransform(
            AffineTransform sefTransform, Rectangle sefDimension, Rectangle qupathDimension, boolean ignoreAspectRatio) {
        double scaleX = qupathDimension.getWidth() / sefDimension.getWidth();
        double scaleY = qupathDimension.getHeight() / sefDimension.getHeight();
        // If the aspect ratios do not match, there is no possible transform between the two.
        // A deviation of up to 1.5 pixels is tolerated.
        if (Math.abs(qupathDimension.getHeight() / scaleX - sefDimension.getHeight()) > 1.5 && !ignoreAspectRatio) {
            String msg = String.format(
                    "Aspect ratio mismatch detected. Current image resolution: %dx%d, sef resolution: %dx%d", 
                    qupathDimension.width, qupathDimension.height, sefDimension.width, sefDimension.height);
            logger.warn(msg);
            throw new DimensionMismatchException();
        }

            
        AffineTransform scaleTransform = new AffineTransform(scaleX, 0, 0, scaleY, 0, 0);
        transform = new AffineTransform(sefTransform);
        // preConcatenate applies the scale after the sef matrix. With an identity matrix and scale
        // 2, sef point (100, 50) maps to (200, 100).
        transform.preConcatenate(scaleTransform);
    }
    
    /**
     * Returns true without asking when the file has no reference path. Otherwise the result is the
     * user's answer to a yes/no dialog.
     */
    private boolean checkFilePath(JsonObject root) {
        String refPath = getReferencePath(root);
        if (refPath.isEmpty()){
            logger.info("sef file does not contain a reference path");
            return true; // Can't do anything about it
        }
        // Forward slashes become backslashes before an exact string comparison with
        // currentFilePath. Any other difference, including letter case, counts as a mismatch.
        refPath = refPath.replace("/", "\\");
        if (!refPath.equals(currentFilePath)) {
            String msg = String.format("The path to the shown image is different from"+
            " \"%s\", referenced in the .sef file."+
            " Imported NordaZo Lab annotations may appear different in QuPath.", refPath);
            if (loadedImagesInProject.contains(refPath)) {
                String imageName = refPath.substring(refPath.lastIndexOf("\\"));
                msg += String.format(
                        "\n(Hint: the reference image from the sef file is already opened"+
                                " in the current project as: \"%s\". The annotations can be imported to"+
                                " this image for better results.)", imageName);
            }
            msg += " Do you want to still want to import to the current image?";
            
            logger.warn(msg);
            boolean shouldContinue = Dialogs.showYesNoDialog(
                    "File mismatch", msg);
            // A false answer makes the constructor return before parsing any regions.
            return shouldContinue;
        }
        return true;
    }

    private JsonArray getRootRegions(JsonObject root) {
        return root.getAsJsonObject("data").getAsJsonArray("regions");
    }
    
    /**
     * An overlay region is not imported itself, but its name becomes the class of every
     * non-overlay region below it. Once an overlay is set, a nested Overlay-Service region is
     * imported as an ordinary annotation and does not replace the class.
     */
    private void parseRegion(JsonObject region, String currentOverlay) {
        if (isOverlay(region, currentOverlay))
            // All annotations below this one should get this as a class
            currentOverlay = getName(region);
        else // Otherwise import annotation
            importAnnotation(region, currentOverlay);
        
        // Might be overlays farther below, continue the search
        if (region.has("subRegions"))
            for (JsonElement subRegion : region.getAsJsonArray("subRegions"))
                parseRegion(subRegion.getAsJsonObject(), currentOverlay);
    }
    
    /**
     * Splits on commas and trims each cell, so "1, 0, 0, 0" gives [1, 0, 0, 0].
     */
    private Float[] parseRow(String row) {
        String[] cells = row.split(",");
        assert(cells.length == 4);
        Float[] result = new Float[4];
        for (int i=0; i<4; ++i)
            result[i] = Float.parseFloat(cells[i].trim());
        
        return result;
    }
    
    /**
     * Only a region whose producer is exactly "Overlay-Service" counts, and only while no overlay
     * is active on the path above it.
     */
    private boolean isOverlay(JsonObject region, String currentOverlay) {
        return currentOverlay == null 
                && getProducer(region).equals("Overlay-Service");
    }
    
    /**
     * Each entry under "polygons" is one ring, merged in key order. SEFExport writes each exterior
     * ring followed by its interior rings.
     */
    private void importAnnotation(JsonObject region, String overlay) {
        JsonObject polys = region.getAsJsonObject("polygons");
        
        ROI combinedRoi = null;
        for (String key : polys.keySet()) {
            // One extra slot holds a copy of the first coordinate, which closes the ring for the
            // orientation test.
            int numCoords = polys.get(key).getAsJsonArray().size() + 1;
            CoordinateXY[] coords = new CoordinateXY[numCoords];
            ArrayList<Point2> points = new ArrayList<>();
            int currentCoord = 0;
            for (JsonElement coordString : polys.get(key).getAsJsonArray()) {
                String[] components = coordString.getAsString().split(",");
                double x = Double.parseDouble(components[0]);
                double y = Double.parseDouble(components[1]);
                Point2D.Double source = new Point2D.Double(x, y);
                Point2D.Double target = new Point2D.Double();
                // points receive transformed QuPath coordinates for the ROI, while coords keep the
                // raw sef values for Orientation.isCCW.
                transform.transform(source, target);
                points.add(new Point2(target.x, target.y));
                coords[currentCoord++] = new CoordinateXY(x, y);
            }
            coords[numCoords-1] = coords[0];
            
            // Further polygons are added, or subtracted if counter-clockwise
            PolygonROI roi = ROIs.createPolygonROI(points, null);
            
            // The first ring is the base whatever its orientation. Each later ring is added, or
            // subtracted when its raw coordinates run counter-clockwise.
            if (combinedRoi == null)
                combinedRoi = roi; 
            else {
                RoiTools.CombineOp op = RoiTools.CombineOp.ADD;
                if (Orientation.isCCW(coords))
                    op = RoiTools.CombineOp.SUBTRACT;
                
                combinedRoi = RoiTools.combineROIs(combinedRoi, roi, op);
            }
        }
        
        assert combinedRoi != null;
        PathObject annotation = PathObjects.createAnnotationObject(combinedRoi);
        annotation.setName(getName(region));
        String htmlColor = getColor(region);
        // Parses the "#rrggbb" string written by SEFExport, such as "#ff0000", at full opacity.
        Color color = Color.web(htmlColor, 1.0);
        annotation.setColor(ColorToolsFX.getRGB(color));
        
        // An overlay named "null" in any letter case is treated as having no class.
        if (overlay != null && !overlay.toLowerCase().equals("null")) {
            PathClass classLabel = PathClass.fromString(overlay, null);
            annotation.setPathClass(classLabel);
        }
        
        resultAnnotations.add(annotation);
    }
    
    /**
     * A region without a "Produced by" entry yields "" and so is never treated as an overlay.
     */
    private String getProducer(JsonObject region) {
        JsonObject meta = region.getAsJsonObject("metaInformation");
        if (meta.has("Produced by"))
            return meta.get("Produced by").getAsString();
        else
            return "";
    }
    
    private String getName(JsonObject region) {
        return region.getAsJsonObject("metaInformation").get("name").getAsString();
    }
    
    private String getColor(JsonObject region) {
        return region.getAsJsonObject("metaInformation").get("Color").getAsString();
    }

    /**
     * Returns the internal list itself rather than a copy.
     */
    public List<PathObject> getResultAnnotations() {
        return resultAnnotations;
    }
    
    /**
     * An empty string means no externalImage entry. SEFExport writes that entry only when the
     * image was downsampled, and may store an empty path in it.
     */
    private String getReferencePath(JsonObject root) {
        JsonObject dataObject = root.getAsJsonObject("data");
        if (!dataObject.has("externalImage"))
            return "";
        return dataObject.getAsJsonObject("externalImage").get("referencePath").getAsString();
    }
}
