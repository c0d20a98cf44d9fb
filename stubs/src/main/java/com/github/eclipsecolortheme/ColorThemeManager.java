/*
 * Stand-in for the color theme plug-in's ColorThemeManager (not served by any registry): the current
 * theme's colors as SWT colors.
 */
package com.github.eclipsecolortheme;

import org.eclipse.swt.graphics.Color;

public class ColorThemeManager {

    private static final ColorThemeManager singleton = new ColorThemeManager();

    public static ColorThemeManager getSingleton() {
        return singleton;
    }

    /** Null when no theme is current or it has no such entry. */
    public Color getSWTColor(String key) {
        ColorTheme theme = Activator.getDefault().getCurrentTheme();
        ColorThemeSetting setting = theme == null ? null : theme.getEntries().get(key);
        return setting == null ? null : new Color(setting.getColor().getRGB());
    }

    public Color getSWTColorBackground() {
        return getSWTColor("background");
    }
}
