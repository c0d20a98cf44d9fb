/*
 * Reads the user-set script paths for JSHint and js_beautify from scoped preferences, using the
 * plugin's preference store and the given adaptable to choose the scope. The keys are the same
 * ones the preferences page edits.
 */
package com.norretro.liclipse.editor.javascript.preferences;

import com.norretro.liclipse.editor.javascript.Activator;

import org.norretro.liclipsetext.shared_core.preferences.IScopedPreferences;
import org.norretro.liclipsetext.shared_core.preferences.ScopedPreferences;
import org.eclipse.core.runtime.IAdaptable;

public class JSPreferences {

    public static final String JSHINT_LOCATION = "JSHINT_LOCATION";
    public static final String BEAUTIFY_JS_LOCATION = "BEAUTIFY_JS_LOCATION";

    public static IScopedPreferences getScopedPreferences() {
        return ScopedPreferences.get("org.norretro.liclipsetext.editor.javascript");
    }

    public static String getJsHintLocation(IAdaptable projectAdaptable) {
        return getScopedPreferences().getString(Activator.getDefault().getPreferenceStore(), JSHINT_LOCATION, projectAdaptable);
    }

    public static String getJsBeautifyLocation(IAdaptable projectAdaptable) {
        Activator plugin = Activator.getDefault();
        // Returns null when the plugin is not active; BeautifyJS.format treats null like a blank
        // path and uses the bundled script.
        if (plugin == null) {
            return null;
        }
        return getScopedPreferences().getString(plugin.getPreferenceStore(), BEAUTIFY_JS_LOCATION, projectAdaptable);
    }

}
