/*
 * Stand-in for e4's ThemeEngine (org.eclipse.e4.ui.css.swt.theme asserts a running Platform). The
 * themes are the "theme" elements of the registry's org.eclipse.e4.ui.css.swt.theme extensions; a
 * stylesheet URI is relative to its contributor, which the host names by the URL of its
 * plugin.xml. A theme's stylesheet is parsed into the display's CSS engine, which keeps it; the id
 * to restore is kept in the instance preferences of org.eclipse.e4.ui.css.swt.theme. Unlike e4's,
 * it sends no events.
 */
package org.eclipse.e4.ui.css.swt.internal.theme;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.css.core.engine.CSSEngine;
import org.eclipse.e4.ui.css.core.util.resources.IResourceLocator;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.swt.widgets.Display;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.w3c.css.sac.InputSource;

public class ThemeEngine implements IThemeEngine {

    private record Theme(String getId, URL stylesheet) implements ITheme {
    }

    private static final String THEME_NODE = "org.eclipse.e4.ui.css.swt.theme";

    private static final String THEME_ID_KEY = "themeid";

    private final Display display;

    private final Map<String, Theme> themes = new LinkedHashMap<String, Theme>();

    private Theme activeTheme;

    public ThemeEngine(Display display) {
        this.display = display;
        for (IConfigurationElement element : RegistryFactory.getRegistry().getConfigurationElementsFor(THEME_NODE)) {
            if (element.getName().equals("theme")) {
                try {
                    URL contributor = new URL(element.getContributor().getName());
                    URL stylesheet = new URL(contributor, element.getAttribute("basestylesheeturi"));
                    themes.putIfAbsent(element.getAttribute("id"), new Theme(element.getAttribute("id"), stylesheet));
                } catch (Exception e) {
                    Log.log("Ignored theme: " + element.getAttribute("id"), e);
                }
            }
        }
    }

    private CSSEngine getCSSEngine() {
        return WidgetElement.getEngine(display);
    }

    @Override
    public void setTheme(String themeId, boolean restore) {
        Theme theme = themes.get(themeId);
        if (theme == null) {
            Log.log("Unknown theme: " + themeId);
            return;
        }
        activeTheme = theme;
        CSSEngine engine = getCSSEngine();
        engine.reset();
        try (InputStream in = theme.stylesheet().openStream()) {
            InputSource source = new InputSource();
            source.setURI(theme.stylesheet().toString());
            source.setByteStream(in);
            engine.parseStyleSheet(source);
        } catch (Exception e) {
            Log.log("Error loading the stylesheet of " + themeId, e);
        }
        engine.reapply();
        if (restore) {
            InstanceScope.INSTANCE.getNode(THEME_NODE).put(THEME_ID_KEY, themeId);
        }
    }

    @Override
    public void restore(String alternateThemeId) {
        setTheme(InstanceScope.INSTANCE.getNode(THEME_NODE).get(THEME_ID_KEY, alternateThemeId), false);
    }

    @Override
    public ITheme getActiveTheme() {
        return activeTheme;
    }

    /** Puts the widgets back to their look before any stylesheet. */
    public void resetCurrentTheme() {
        getCSSEngine().reset();
    }

    /** The locator resolves its URIs for the CSS engine, whatever the theme. */
    @Override
    public void registerResourceLocator(IResourceLocator locator, String[] themes) {
        getCSSEngine().getResourcesLocatorManager().registerResourceLocator(locator);
    }
}
