/*
 * Stand-in for the editor framework's RunInUiThread (not served by any registry).
 */
package org.norretro.liclipsetext.shared_ui.utils;

import org.eclipse.swt.widgets.Display;

public final class RunInUiThread {

    /** Runs it later in the UI thread, when the event loop gets to it. */
    public static void async(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }
}
