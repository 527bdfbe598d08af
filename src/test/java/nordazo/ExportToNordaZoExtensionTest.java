/*
 * Checks that ServiceLoader finds the extension and that installing it into a host window adds two
 * Extensions menu entries, which stay disabled until an image is open. It also checks that the
 * name carries a three-part version number. A second test checks that project images on a server
 * are dropped from the list of local paths used for imports.
 */
package nordazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.extensions.QuPathExtension;
import qupath.lib.projects.Project;

class ExportToNordaZoExtensionTest {
    @BeforeAll
    static void startJavaFX() {
        TestSupport.startJavaFX();
    }

    @Test
    void hostFindsTheExtensionAndItsMenuEntriesFollowTheOpenImage() {
        QuPathGUI qupath = new QuPathGUI();
        // orElseThrow fails the test when no QuPathExtension provider is registered under
        // META-INF/services.
        QuPathExtension extension = ServiceLoader.load(QuPathExtension.class).findFirst().orElseThrow();
        extension.installExtension(qupath);

        List<MenuItem> items = qupath.getMenu("Extensions", false).getItems();
        assertEquals(List.of("Export annotations to NordaZo Lab", "Import annotations from NordaZo Lab"),
                items.stream().map(MenuItem::getText).collect(Collectors.toList()));
        // No image is open yet, so both entries must start disabled; the test expects setting the
        // image property to enable them.
        assertTrue(items.stream().allMatch(MenuItem::isDisable));
        qupath.imageDataProperty().set(TestSupport.imageData(40, 30));
        assertFalse(items.stream().anyMatch(MenuItem::isDisable));

        assertTrue(extension.getName().matches("QuPathToNordaZo \\(\\d+\\.\\d+\\.\\d+\\)"), extension.getName());
    }

    @Test
    void projectImagesOnAServerAreLeftOutOfTheImportsPathList() throws IOException {
        List<URI> uris = List.of(URI.create("file:/data/image.png"), URI.create("https://server/image.tif"));
        QuPathGUI qupath = new QuPathGUI() {
            @Override
            public Project<BufferedImage> getProject() {
                // A project with one image entry whose URIs are a local file and a server address;
                // only the file is expected back, as a backslash-separated path string.
                return () -> List.of(() -> uris);
            }
        };
        assertEquals(List.of("\\data\\image.png"),
                new ExportToNordaZoExtension().getImagesOpenedInCurrentProject(qupath));
    }
}
