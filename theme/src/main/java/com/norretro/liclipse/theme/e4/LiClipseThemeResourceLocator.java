package com.norretro.liclipse.theme.e4;

import com.norretro.liclipse.theme.ThemePlugin;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.eclipse.e4.ui.css.core.util.resources.IResourceLocator;

public class LiClipseThemeResourceLocator implements IResourceLocator {

    @Override
    public String resolve(String uri) {
        String prefix = "liclipse-theme://";
        if (uri.startsWith(prefix)) {
            String ret = uri.substring(prefix.length()-1);
            // e4 opens the resolved URI as a URL, so the URL of the bundle entry is given.
            return ThemePlugin.getDefault().getBundle().getEntry(ret).toString();
        }
        return null;
    }

    @Override
    public InputStream getInputStream(String uri) throws Exception {
        URL url = new URL(resolve(uri));
        return new BufferedInputStream(url.openStream());
    }

    public Reader getReader(String uri) throws Exception {
        // Decodes with the platform default charset.
        return new InputStreamReader(getInputStream(uri));
    }

}
