/*
 * Stand-in for the editor framework's Log (not served by any registry): writes to standard error,
 * where Eclipse would write to its error log.
 */
package org.norretro.liclipsetext.shared_core.log;

public class Log {

    public static void log(String message) {
        System.err.println(message);
    }

    public static void log(Throwable e) {
        log(null, e);
    }

    public static void log(String message, Throwable e) {
        if (message != null) {
            log(message);
        }
        e.printStackTrace();
    }
}
