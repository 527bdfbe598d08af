package nordazo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

import qupath.fx.dialogs.Dialogs;
import qupath.fx.dialogs.FileChoosers;
import qupath.lib.common.GeneralTools;
import qupath.lib.geom.Point2;
import qupath.lib.gui.tools.ColorToolsFX;
import qupath.lib.images.ImageData;
import qupath.lib.images.servers.ImageServer;
import qupath.lib.objects.PathObject;
import qupath.lib.objects.PathObjectTools;
import qupath.lib.objects.TMACoreObject;
import qupath.lib.objects.hierarchy.PathObjectHierarchy;
import qupath.lib.regions.RegionRequest;

/**
 * Writes the annotations of one QuPath image, with a downsampled copy of the image, as a
 * deflate-compressed NordaZo exchange format (.sef) JSON file.
 */
public class SEFExport {
	/**
	 * Maps from a QuPath class name to a NordaZo attribute name.
	 */
	private HashMap<String, String> attributeMap;
	
	/**
	 * The NordaZo attribute name under which the QuPath name should be exported.
	 */
	private String nameAttribute;
	
	/**
	 * The NordaZo attribute name under which the QuPath TMA Core annotation should be exported.
	 */
	private String tmaAttribute = "TMA core";
	
	/**
	 * The QuPath image.
	 */
	private ImageServer<BufferedImage> qupathImageServer;
	
	/**
	 * The QuPath annotation hierarchy.
	 */
	private PathObjectHierarchy qupathHierarchy;
	
	/**
	 * Shown as "produced by" in NordaZo metadata.
	 */
	private String producerName;
	
	private ExportFlags flags;
	
	/**
	 * Maximum width and height of the image embedded in the sef file.
	 */
	private static final int MAX_EMBEDDED_DIMENSION = 8000;

	/**
	 * Both the image server and the hierarchy are read from imageData once, when the object is
	 * built; later changes to imageData are not picked up.
	 */
	public SEFExport(HashMap<String, String> attMap, String nameAtt, ImageData<BufferedImage> imageData,
			String pluginName, ExportFlags exportFlags) {
		attributeMap = attMap;
		nameAttribute = nameAtt;
		qupathImageServer = imageData.getServer();
		qupathHierarchy = imageData.getHierarchy();
		producerName = pluginName;
		flags = exportFlags;
	}
	
	/**
	 * 
	 * @param name the name of the NordaZo attribute under which the QuPath TMA Core annotation will be exported.
	 */
	public void setTMAAttributeName(String name) {
		tmaAttribute = name;
	}
	
	/**
	 * Asks for a target file and then writes it. Cancelling the dialog writes nothing, and
	 * failures are shown as error dialogs rather than thrown.
	 */
	public void exportAnnotations() {
		try {
			File file = promptFileLocation();
			if (file == null)
				return;
			
			JsonObject tree = createExportTree();
			String json = toJSON(tree);
			writeCompressed(json, file);
			
		} catch (NoAnnotationException exc) {
			Dialogs.showErrorMessage("Failed to export annotations", "There are no annotations to export");
		} catch (UnsupportedEncodingException exc) {
			Dialogs.showErrorMessage("Could not write .sef file because of unsupported characters.", exc);
		} catch (IOException exc) {
			Dialogs.showErrorMessage("Failed to write .sef file", exc);
		}
	}
	
	private File promptFileLocation() {
		String title = "Save .sef file";
		String defaultName = "export.sef";
		String filterName = "NordaZo exchange format";
		String ext = ".sef";
		
		return FileChoosers.promptToSaveFile(
				title, new File(defaultName),
				FileChoosers.createExtensionFilter(filterName, ext));
	}
	
	/**
	 * Builds the whole .sef tree. Region coordinates are divided by the same sampling factor as
	 * the embedded image, so they match its pixels and not the full-resolution ones.
	 */
	public JsonObject createExportTree() throws IOException {
		float samplingFactor = getSamplingFactor();
		BufferedImage downsampledImg = getDownsampledImage(samplingFactor);
		String encodedImage = encodeImage(downsampledImg);

		JsonArray regions = getRegions(samplingFactor);
		// An export with no area annotations and no TMA cores is refused, so an empty file is
		// never written.
		if (regions.isEmpty())
			throw new NoAnnotationException();

		JsonObject image = new JsonObject();
		// The embedded image uses the identity matrix, because region coordinates are already in
		// its pixel space.
		image.addProperty("world2Px", "1, 0, 0, 0\n0, 1, 0, 0\n0, 0, 1, 0\n0, 0, 0, 1\n");
		image.addProperty("data", encodedImage);
		image.addProperty("type", "JPG");
		
		JsonObject data = new JsonObject();
		data.add("image", image);
		
		// The external image entry is added only when the embedded image really is smaller than
		// the source.
		if (samplingFactor > 1.0) {
			// An empty reference path is written when the server has no URIs or its first is no
			// local file; on import an empty path skips the path check.
			String currentFilePath = "";
			Collection<URI> fileURIs = qupathImageServer.getURIs();
			Path filePath = fileURIs.isEmpty() ? null : GeneralTools.toPath(fileURIs.iterator().next());
			if (filePath != null)
				currentFilePath = filePath.toString();
			// Reference to the full-resolution image, with its scale relative to the embedded one
			JsonObject externalImage = new JsonObject();
			externalImage.addProperty("referencePath", currentFilePath);
			externalImage.addProperty("widthPixels", qupathImageServer.getWidth());
			externalImage.addProperty("heightPixels", qupathImageServer.getHeight());
			// The scale is taken from the size actually read back rather than from samplingFactor,
			// so any rounding of the downsampled size is included. For example, 20000 / 8000 =
			// 2.5.
			double scaleX = (double) qupathImageServer.getWidth() / downsampledImg.getWidth();
			double scaleY = (double) qupathImageServer.getHeight() / downsampledImg.getHeight();
			externalImage.addProperty("world2Px", scaleX + ", 0, 0, 0\n0, " + scaleY + ", 0, 0\n0, 0, 1, 0\n0, 0, 0, 1\n");
			
			data.add("externalImage", externalImage);
		}

		data.add("regions", regions);
		
		JsonObject tree = new JsonObject();
		tree.addProperty("version", "1");
		tree.add("data", data);
		
		return tree;
	}

	/**
	 * Returns the factor that fits the larger side into MAX_EMBEDDED_DIMENSION, and never less
	 * than 1. For example, 20000x10000 gives max(20000/8000, 10000/10000) = 2.5, and 4000x3000
	 * gives 1.
	 */
	private float getSamplingFactor() {
		float sourceWidth = qupathImageServer.getWidth();
		float sourceHeight = qupathImageServer.getHeight();
		float maxTargetWidth = Math.min(sourceWidth, MAX_EMBEDDED_DIMENSION);
		float maxTargetHeight = Math.min(sourceHeight, MAX_EMBEDDED_DIMENSION);
		float widthRatio = sourceWidth / maxTargetWidth;
		float heightRatio = sourceHeight / maxTargetHeight;

		return Math.max(widthRatio, heightRatio);
	}
	
	/**
	 * Reads the whole image plane at the given downsample. A factor of 1 reads the full
	 * resolution, which is bounded by MAX_EMBEDDED_DIMENSION in that case.
	 */
	private BufferedImage getDownsampledImage(float samplingFactor) throws IOException {
		RegionRequest request = RegionRequest.createInstance(
				qupathImageServer.getPath(), samplingFactor,
				0, 0, qupathImageServer.getWidth(), qupathImageServer.getHeight());

		return qupathImageServer.readRegion(request);
	}
	
	/**
	 * Tries to convert image to BufferedImage.TYPE_INT_RGB, to ensure the image
	 * can be encoded into jpeg format.
	 * 
	 * @return image if it is already TYPE_INT_RGB, or a converted image.
	 */
	private BufferedImage convertToRGB8(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_RGB)
			return image;
		BufferedImage converted = 
				new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = converted.createGraphics();
		try {
			// Drawing into a TYPE_INT_RGB target drops alpha and converts other sample layouts,
			// which the JPEG writer may otherwise reject.
			g2D.drawImage(image, null, null);
		} finally {
			g2D.dispose();
		}
		
		return converted;
	}
	
	/**
	 * ImageIO.write returns false when no writer accepts the image type, so a failed first attempt
	 * is retried once after converting to 8-bit RGB.
	 */
	private String encodeImage(BufferedImage image) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			boolean ok = ImageIO.write(image, "jpg", baos);
			if (!ok) {
				// Clears any partial output from the failed attempt so it does not come before the
				// second encoding.
				baos.reset();
				BufferedImage imageRGB8 = convertToRGB8(image);
				ok = ImageIO.write(imageRGB8, "jpg", baos);
			}
			if (!ok)
				throw new IOException(
						"Failed to encode jpg image from BufferedImage with type " + image.getType());

			baos.flush();
			String result = Base64.getEncoder().encodeToString(baos.toByteArray());
			if (result.isEmpty())
				throw new IOException(
						"Failed to encode jpg image, an empty image was created from the BufferedImage with type "
								+ image.getType());

			return result;

		} finally {
			baos.close();
		}
	}
	
	private JsonArray getRegions(float samplingFactor) throws UnsupportedEncodingException {
		Collection<PathObject> annotations = qupathHierarchy.getAnnotationObjects();
		JsonArray result = new JsonArray();
		for (PathObject annotation : annotations) {
			// Multi-part geometries report their highest part dimension.
			int dimension = annotation.getROI().getGeometry().getDimension();
			// Point geometries are 0 dimensional, lines 1 dimensional,
			// and areas 2 dimensional; only areas are exported.
			if (dimension == 2)
				result.add(serializeAnnotation(annotation, samplingFactor));
			else
				System.out.println("Skipping " + annotation.toString() +
						", which is of dimension " + dimension);
		}
		
		// Export the TMA cores as regions
		if (flags.hasFlag(ExportFlags.EXPORT_CORES)) {
			// Cores are exported whatever their ROI dimension. They are not filtered the way
			// annotations are.
			List<TMACoreObject> cores = qupathHierarchy.getTMAGrid().getTMACoreList();
			for (TMACoreObject core : cores)
				result.add(serializeAnnotation(core, samplingFactor));
		}
		
		return result;
	}
	
	private JsonObject serializeAnnotation(
			PathObject annotation, float samplingFactor) throws UnsupportedEncodingException {
		String htmlColor = getHtmlColor(annotation);
		
		JsonObject result = new JsonObject();
		JsonObject meta = new JsonObject();
		String name = getDisplayName(annotation);
		meta.addProperty("name", name);
		meta.addProperty("Color", htmlColor);
		meta.addProperty("Produced by", producerName);
		
		// Attributes are added before metaInformation, so they appear first in the JSON.
		appendAttributes(result, annotation);
		result.add("metaInformation", meta);
		
		// Every exterior and interior ring is written as a separate polygon.
		JsonObject polygons = new JsonObject();
		Geometry geo = annotation.getROI().getGeometry();
		
		// Polygon keys are numbered across all islands and holes, so every key is unique within
		// one region.
		int polyIdx = 0;
		for (int islandIdx = 0; islandIdx < geo.getNumGeometries(); ++islandIdx) {
			// Only polygonal geometries reach here, since annotations are filtered to dimension 2
			// above. A geometry collection mixing in lines or points would fail this cast.
			Polygon island = (Polygon) geo.getGeometryN(islandIdx);
			appendPoly(polygons, polyIdx++, island.getExteriorRing().getCoordinates(), samplingFactor);
			
			for (int lakeIdx = 0; lakeIdx < island.getNumInteriorRing(); ++lakeIdx) {
				appendPoly(polygons, polyIdx++, island.getInteriorRingN(lakeIdx).getCoordinates(), samplingFactor);
			}	
		}
		
		result.add("polygons", polygons);
		
		return result;
	}
	
	private String getDisplayName(PathObject annotation) {
		String name = "Annotation";
		if (annotation.getName() != null)
			name = annotation.getName();
		
		return name;
	}
	
	private String getHtmlColor(PathObject annotation) {
		Integer colorInt = ColorToolsFX.getDisplayedColorARGB(annotation);
		
		return colorIntToHTML(colorInt);
	}
	
	private String colorIntToHTML(int colorInt) {
		Color color = ColorToolsFX.getCachedColor(colorInt);
		
		// JavaFX Color.toString gives "0xrrggbbaa", so characters 2 to 8 are the rrggbb part and
		// alpha is dropped.
		return "#" + color.toString().substring(2, 8);
	}
	
	private void appendAttributes(JsonObject regionJson, PathObject annotation) throws UnsupportedEncodingException {
		JsonObject container = new JsonObject();
		if (annotation.getPathClass() != null) {
			String className = annotation.getPathClass().getName();
			// A class that is missing from attributeMap, such as that of a TMA core, has no
			// attribute name and is not written.
			String attName = attributeMap.get(className);
			if (attName != null)
				appendAttribute(container, attName, className);
		}
		// TMA cores are left out here so that their name is not written as a regular name
		// attribute.
		if (nameAttribute != null && annotation.getName() != null && !annotation.isTMACore())
			appendAttribute(container, nameAttribute, annotation.getName());
		
		// Add the name of the enclosing TMA core as an attribute
		if (flags.hasFlag(ExportFlags.ADD_CORES_AS_ATTRIBUTES)) {
			TMACoreObject tmaCore = PathObjectTools.getAncestorTMACore(annotation);
			if (tmaCore != null)
				appendAttribute(container, tmaAttribute, tmaCore.getName());
		}
		
		// The attributes key is left out altogether when there is nothing to write, rather than
		// written as an empty object.
		if (container.size() > 0)
			regionJson.add("attributes", container);
	}
	
	private void appendAttribute(
			JsonObject container, String attName, String attValue)
					throws UnsupportedEncodingException {
		JsonObject attribute = new JsonObject();
		attribute.addProperty("type", "string");
		// The value is Base64 of the UTF-8 bytes, so attributes of any text survive the JSON
		// string.
		attribute.addProperty("raw_data",
				Base64.getEncoder().encodeToString(attValue.getBytes("UTF-8")));
		
		container.add(attName, attribute);
	}
	
	private void appendPoly(
			JsonObject polygons, int poly, Coordinate[] coordinates, float samplingFactor) {
		List<Point2> sefPoly = transformPoly(coordinates, samplingFactor);
		polygons.add("polygon_" + poly, polygonStringList(sefPoly));
	}
	
	private List<Point2> transformPoly(Coordinate[] points, float samplingFactor) {
		List<Point2> result = new LinkedList<>();
		for (Coordinate point : points)
			result.add(new Point2(point.getX() / samplingFactor, point.getY() / samplingFactor));
		
		return result;
	}
	
	private JsonArray polygonStringList(List<Point2> points) {
		JsonArray result = new JsonArray();
		for (Point2 point : points) {
			// Each point is written as an "x,y" string. The importer splits on the comma, so the
			// number format must not contain commas.
			result.add(point.getX() + "," + point.getY());
		}
		
		return result;
	}
	
	private String toJSON(JsonObject tree) {
		GsonBuilder builder = new GsonBuilder();
		builder.setPrettyPrinting();
		Gson gson = builder.create();
		
		return gson.toJson(tree);
	}
	
	private void writeCompressed(String json, File file) throws IOException {
		// Closing the writer finishes the deflate stream. Without it the compressed trailer would
		// be missing. The streams are closed even when writing fails.
		try (FileOutputStream output = new FileOutputStream(file);
				DeflaterOutputStream zipStream = new DeflaterOutputStream(output);
				Writer writer = new OutputStreamWriter(zipStream, StandardCharsets.UTF_8)) {
			writer.write(json);
		}
	}
}
