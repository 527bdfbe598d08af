package qupath.lib.gui.extensions;

import qupath.lib.gui.QuPathGUI;

/**
 * Plain stand-in for QuPath, which no reachable registry serves: an extension that the host finds
 * through ServiceLoader and installs.
 */
public interface QuPathExtension {
    void installExtension(QuPathGUI qupath);

    String getName();

    String getDescription();
}
