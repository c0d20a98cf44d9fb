/*
 * Stand-in for Eclipse's IEclipsePreferences (org.eclipse.equinox.preferences can't run outside
 * OSGi): one plug-in's preference node.
 */
package org.eclipse.core.runtime.preferences;

public interface IEclipsePreferences {

    String get(String key, String def);

    void put(String key, String value);

    void remove(String key);

    String[] keys();
}
