/*
 * Stand-in for Eclipse's PlatformUI (org.eclipse.ui.workbench can't run outside OSGi). Its workbench
 * "restarts" by closing every window, which ends the host's event loop; the user starts it again.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class PlatformUI {

    private static final IWorkbench workbench = () -> {
        System.err.println("Workbench restart requested: closing the windows");
        for (Shell shell : Display.getDefault().getShells()) {
            shell.dispose();
        }
        return true;
    };

    public static IWorkbench getWorkbench() {
        return workbench;
    }
}
