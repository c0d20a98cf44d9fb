/*
 * Stand-in for the color theme plug-in's Color (not served by any registry).
 */
package com.github.eclipsecolortheme;

import org.eclipse.swt.graphics.RGB;

public class Color {

    private final RGB rgb;

    public Color(RGB rgb) {
        this.rgb = rgb;
    }

    public RGB getRGB() {
        return rgb;
    }

    /** As CSS writes it: "#rrggbb". */
    public String asHex() {
        return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
    }

    /** As Eclipse stores a color preference: "r,g,b". */
    public String asRGB() {
        return rgb.red + "," + rgb.green + "," + rgb.blue;
    }
}
