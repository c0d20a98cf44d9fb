/*
 * Stand-in for the editor framework's ImageCache (not served by any registry): the images of a
 * bundle, each loaded once.
 */
package org.norretro.liclipsetext.shared_ui;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.osgi.framework.Bundle;

public class ImageCache {

    private final Bundle bundle;

    private final Map<String, Image> images = new HashMap<String, Image>();

    public ImageCache(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The image at that path of the bundle; null (logged) when it can't be read. */
    public synchronized Image get(String path) {
        Image image = images.get(path);
        if (image == null) {
            URL url = bundle.getEntry("/" + path);
            try (InputStream in = url.openStream()) {
                image = new Image(Display.getDefault(), in);
                images.put(path, image);
            } catch (Exception e) {
                Log.log("Error loading image: " + path, e);
            }
        }
        return image;
    }
}
