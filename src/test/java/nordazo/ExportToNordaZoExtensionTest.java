package nordazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import qupath.lib.gui.QuPathGUI;
import qupath.lib.gui.extensions.QuPathExtension;

class ExportToNordaZoExtensionTest {
    @BeforeAll
    static void startJavaFX() {
        TestSupport.startJavaFX();
    }

    @Test
    void hostFindsTheExtensionAndItsMenuEntriesFollowTheOpenImage() {
        QuPathGUI qupath = new QuPathGUI();
        QuPathExtension extension = ServiceLoader.load(QuPathExtension.class).findFirst().orElseThrow();
        extension.installExtension(qupath);

        List<MenuItem> items = qupath.getMenu("Extensions", false).getItems();
        assertEquals(List.of("Export annotations to NordaZo Lab", "Import annotations from NordaZo Lab"),
                items.stream().map(MenuItem::getText).collect(Collectors.toList()));
        assertTrue(items.stream().allMatch(MenuItem::isDisable));
        qupath.imageDataProperty().set(TestSupport.imageData(40, 30));
        assertFalse(items.stream().anyMatch(MenuItem::isDisable));

        assertTrue(extension.getName().matches("QuPathToNordaZo \\(\\d+\\.\\d+\\.\\d+\\)"), extension.getName());
    }
}
