package com.norretro.liclipse.theme;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.norretro.liclipsetext.shared_ui.ImageCache;
import org.osgi.framework.BundleContext;

/**
 * The activator of the theme plug-in.
 */
public class ThemePlugin extends AbstractUIPlugin {

    private static final String STYLE_E4_IDE = "STYLE_E4_IDE";

    private static ThemePlugin plugin;

    private ImageCache imageCache;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        getPreferenceStore().setDefault(STYLE_E4_IDE, true);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static ThemePlugin getDefault() {
        return plugin;
    }

    /** The plug-in's bundle files: see getRelativePath. */
    public static ThemePlugin getBundleInfo() {
        return plugin;
    }

    /**
     * The file of that bundle entry. When the plug-in runs from its jar, the entry is copied out
     * to the temporary folder first.
     */
    public File getRelativePath(IPath path) throws CoreException {
        URL url = getBundle().getEntry(path.toString());
        try {
            if (url == null) {
                throw new FileNotFoundException(path.toString());
            }
            if (url.getProtocol().equals("file")) {
                return new File(url.toURI());
            }
            File file = new File(System.getProperty("java.io.tmpdir"), getBundle().getSymbolicName() + path);
            file.getParentFile().mkdirs();
            try (InputStream in = url.openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        } catch (Exception e) {
            throw new CoreException(Status.error("Bundle entry not available: " + path, e));
        }
    }

    /** The engine that e4 keeps in the display's data. */
    public IThemeEngine getThemeEngine() {
        return (IThemeEngine) Display.getDefault().getData("org.eclipse.e4.ui.css.swt.theme");
    }

    /** Whether the color theme also styles the e4 IDE through CSS (on unless set off). */
    public static boolean getStyleE4Ide() {
        return plugin.getPreferenceStore().getBoolean(STYLE_E4_IDE);
    }

    public ImageCache getImageCache() {
        if (imageCache == null) {
            imageCache = new ImageCache(getBundle());
        }
        return imageCache;
    }

}
