/*
 * Stand-in for the color theme plug-in's ColorThemeApplier (not served by any registry): writes a
 * theme's colors into editors' instance preferences, or removes them for a null theme.
 */
package com.github.eclipsecolortheme;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class ColorThemeApplier {

    public interface ICallback<X> {
        void call(X obj);
    }

    /** Called with the theme the user picks; a host plug-in may replace it. */
    public static ICallback<ColorTheme> applyTheme = theme -> applyThemeInternal(theme);

    /** The text editors' color preferences and the theme entries they take. */
    private static final String[][] TEXT_EDITOR_COLORS = {
            { "AbstractTextEditor.Color.Background", "background" },
            { "AbstractTextEditor.Color.Foreground", "foreground" },
            { "AbstractTextEditor.Color.SelectionBackground", "selectionBackground" },
            { "AbstractTextEditor.Color.SelectionForeground", "selectionForeground" },
            { "currentLineColor", "currentLine" },
            { "lineNumberColor", "lineNumber" } };

    /** The colors of Eclipse's text editors; the AbstractTextEditor ones stop following the system's. */
    public static void applyThemeInternal(ColorTheme theme) {
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode("org.eclipse.ui.editors");
        for (String[] keyAndEntry : TEXT_EDITOR_COLORS) {
            String systemDefault = keyAndEntry[0].startsWith("AbstractTextEditor") ? keyAndEntry[0] + ".SystemDefault" : null;
            if (theme == null) {
                node.remove(keyAndEntry[0]);
                if (systemDefault != null) {
                    node.remove(systemDefault);
                }
            } else {
                node.put(keyAndEntry[0], theme.getEntries().get(keyAndEntry[1]).getColor().asRGB());
                if (systemDefault != null) {
                    node.put(systemDefault, "false");
                }
            }
        }
    }

    /** Every entry of the theme, under its own name, in the preferences of that plug-in. */
    public static void applyThemeInternal(ColorTheme theme, String pluginId) {
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(pluginId);
        if (theme == null) {
            for (ColorTheme known : Activator.getDefault().getThemes()) {
                for (String key : known.getEntries().keySet()) {
                    node.remove(key);
                }
            }
        } else {
            theme.getEntries().forEach((key, setting) -> node.put(key, setting.getColor().asRGB()));
        }
    }
}
