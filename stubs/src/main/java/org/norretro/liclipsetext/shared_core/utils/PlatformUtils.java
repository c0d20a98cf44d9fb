/*
 * Stand-in for the editor framework's PlatformUtils (not served by any registry).
 */
package org.norretro.liclipsetext.shared_core.utils;

public final class PlatformUtils {

    public static boolean isWindowsPlatform() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
