/*
 * Stand-in for the editor framework's IScopedPreferences (not served by any registry): preferences
 * that a user-wide settings file can override.
 */
package org.norretro.liclipsetext.shared_core.preferences;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.IPreferenceStore;

public interface IScopedPreferences {

    /** The user-scope value of the key when it is set there, else the plug-in store's. */
    String getString(IPreferenceStore pluginStore, String key, IAdaptable adaptable);

    File getUserSettingsLocation();

    void saveToUserSettings(Map<String, Object> values) throws IOException;
}
