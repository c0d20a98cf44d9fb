/*
 * Stand-in for Eclipse's InstanceScope (org.eclipse.equinox.preferences can't run outside OSGi): the
 * nodes live where Eclipse keeps them, under the instance area (the osgi.instance.area system
 * property, else ~/workspace), and each change is written through at once.
 */
package org.eclipse.core.runtime.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

public final class InstanceScope {

    public static final InstanceScope INSTANCE = new InstanceScope();

    private final Map<String, IEclipsePreferences> nodes = new HashMap<String, IEclipsePreferences>();

    /** The folder of the instance-scope settings files, one per qualifier. */
    public IPath getLocation() {
        String area = System.getProperty("osgi.instance.area", System.getProperty("user.home") + "/workspace");
        return IPath.fromOSString(area).append(".metadata/.plugins/org.eclipse.core.runtime/.settings");
    }

    public synchronized IEclipsePreferences getNode(String qualifier) {
        return nodes.computeIfAbsent(qualifier, q -> new Node(getLocation().append(q + ".prefs").toFile()));
    }

    private static final class Node implements IEclipsePreferences {

        private final File file;

        private final Properties properties = new Properties();

        Node(File file) {
            this.file = file;
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }

        @Override
        public synchronized String get(String key, String def) {
            return properties.getProperty(key, def);
        }

        @Override
        public synchronized void put(String key, String value) {
            properties.setProperty(key, value);
            // Eclipse's node keeps a change in memory until flush() is called, while this stub
            // rewrites the whole file on every put.
            save();
        }

        @Override
        public synchronized void remove(String key) {
            if (properties.remove(key) != null) {
                save();
            }
        }

        @Override
        public synchronized String[] keys() {
            return properties.stringPropertyNames().toArray(new String[0]);
        }

        private void save() {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
