/*
 * Stand-in for the color theme plug-in's ColorThemeSetting (not served by any registry): one entry of
 * a theme.
 */
package com.github.eclipsecolortheme;

public class ColorThemeSetting {

    private final Color color;

    public ColorThemeSetting(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
