/*
 * Stand-in for the color theme plug-in's ColorTheme (not served by any registry): a named set of
 * colors, read from themes/NAME.properties ("key=#rrggbb" lines).
 */
package com.github.eclipsecolortheme;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.graphics.RGB;

public class ColorTheme {

    private final String name;

    private final Map<String, ColorThemeSetting> entries = new HashMap<String, ColorThemeSetting>();

    public ColorTheme(String name) throws IOException {
        this.name = name;
        Properties colors = new Properties();
        try (InputStream in = ColorTheme.class.getResourceAsStream("themes/" + name + ".properties")) {
            colors.load(in);
        }
        for (String key : colors.stringPropertyNames()) {
            int rgb = Integer.parseInt(colors.getProperty(key).trim().substring(1), 16);
            entries.put(key, new ColorThemeSetting(new Color(new RGB(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff))));
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, ColorThemeSetting> getEntries() {
        return entries;
    }

    /** Whether the entry's color is dark: its perceived brightness is below the middle. */
    public boolean isDarkColor(String key) {
        RGB rgb = entries.get(key).getColor().getRGB();
        return rgb.red * 299 + rgb.green * 587 + rgb.blue * 114 < 128 * 1000;
    }
}
