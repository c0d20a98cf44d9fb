/*
 * Stand-in for e4's IThemeEngine (org.eclipse.e4.ui.css.swt.theme can't run outside OSGi).
 */
package org.eclipse.e4.ui.css.swt.theme;

import org.eclipse.e4.ui.css.core.util.resources.IResourceLocator;

public interface IThemeEngine {

    /** Makes the theme active; with restore, it is also the theme of the next start. */
    void setTheme(String themeId, boolean restore);

    /** Activates the theme stored by setTheme, or alternateThemeId when none is stored. */
    void restore(String alternateThemeId);

    ITheme getActiveTheme();

    void registerResourceLocator(IResourceLocator locator, String[] themes);
}
