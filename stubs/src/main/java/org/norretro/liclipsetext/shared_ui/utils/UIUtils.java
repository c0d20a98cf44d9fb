/*
 * Stand-in for the editor framework's UIUtils (not served by any registry).
 */
package org.norretro.liclipsetext.shared_ui.utils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class UIUtils {

    /** The active window, else the first open one, else null. */
    public static Shell getActiveShell() {
        Display display = Display.getDefault();
        Shell shell = display.getActiveShell();
        if (shell == null && display.getShells().length > 0) {
            shell = display.getShells()[0];
        }
        return shell;
    }
}
