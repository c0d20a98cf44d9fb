/*
 * Stand-in for Eclipse's AbstractUIPlugin (org.eclipse.ui.workbench can't run outside OSGi). The
 * host starts and stops the plug-in; its id is the package of its activator; its preference store is
 * a file under the instance area, saved when the plug-in stops (or by a preference dialog); its
 * bundle answers getEntry from the jar or folder that holds the activator.
 */
package org.eclipse.ui.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public abstract class AbstractUIPlugin {

    private PreferenceStore preferenceStore;

    public void start(BundleContext context) throws Exception {
    }

    public void stop(BundleContext context) throws Exception {
        if (preferenceStore != null && preferenceStore.needsSaving()) {
            preferenceStore.save();
        }
    }

    private String getId() {
        return getClass().getPackage().getName();
    }

    public IPreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            File file = InstanceScope.INSTANCE.getLocation().append(getId() + ".prefs").toFile();
            file.getParentFile().mkdirs();
            preferenceStore = new PreferenceStore(file.getPath());
            if (file.isFile()) {
                try {
                    preferenceStore.load();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return preferenceStore;
    }

    /** Only getEntry and getSymbolicName are answered. */
    public Bundle getBundle() {
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getEntry":
                            return getEntry((String) args[0]);
                        case "getSymbolicName":
                            return getId();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private URL getEntry(String path) throws IOException {
        String root = getClass().getProtectionDomain().getCodeSource().getLocation().toString();
        if (root.endsWith(".jar")) {
            root = "jar:" + root + "!/";
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        for (URL url : Collections.list(getClass().getClassLoader().getResources(name))) {
            if (url.toString().startsWith(root)) {
                return url;
            }
        }
        return null;
    }
}
