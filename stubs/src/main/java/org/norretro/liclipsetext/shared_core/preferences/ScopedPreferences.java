/*
 * Stand-in for the editor framework's ScopedPreferences (not served by any registry): the user scope
 * of a qualifier is a properties file under the user's home, read on each access so that a save is
 * seen at once. There is no project scope here, so the adaptable is not consulted.
 */
package org.norretro.liclipsetext.shared_core.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.norretro.liclipsetext.shared_core.log.Log;

public final class ScopedPreferences implements IScopedPreferences {

    private static final Map<String, IScopedPreferences> instances = new HashMap<String, IScopedPreferences>();

    public static synchronized IScopedPreferences get(String qualifier) {
        return instances.computeIfAbsent(qualifier, ScopedPreferences::new);
    }

    private final String qualifier;

    private ScopedPreferences(String qualifier) {
        this.qualifier = qualifier;
    }

    @Override
    public File getUserSettingsLocation() {
        return new File(System.getProperty("user.home"), ".liclipsetext/" + qualifier + ".properties");
    }

    private Properties loadUserSettings() {
        Properties properties = new Properties();
        File file = getUserSettingsLocation();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Log.log("Error reading: " + file, e);
            }
        }
        return properties;
    }

    @Override
    public String getString(IPreferenceStore pluginStore, String key, IAdaptable adaptable) {
        String value = loadUserSettings().getProperty(key);
        return value != null ? value : pluginStore.getString(key);
    }

    @Override
    public void saveToUserSettings(Map<String, Object> values) throws IOException {
        Properties properties = loadUserSettings();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        File file = getUserSettingsLocation();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "User settings of " + qualifier);
        }
    }
}
