/*
 * Stand-in for the color theme plug-in's Activator (not served by any registry): holds the color
 * themes, read from the data files beside it, and the user's pick in its preference store
 * ("colorTheme"; "Default" or an unknown name means no theme).
 */
package com.github.eclipsecolortheme;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

    private static final String[] THEME_NAMES = { "LiClipse Dark", "E4 Dark" };

    private static Activator plugin;

    private final Map<String, ColorTheme> themes = new LinkedHashMap<String, ColorTheme>();

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        for (String name : THEME_NAMES) {
            themes.put(name, new ColorTheme(name));
        }
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    public Collection<ColorTheme> getThemes() {
        return themes.values();
    }

    public ColorTheme getCurrentTheme() {
        return themes.get(getPreferenceStore().getString("colorTheme"));
    }
}
