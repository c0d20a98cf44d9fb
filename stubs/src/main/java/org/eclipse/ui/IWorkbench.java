/*
 * Stand-in for Eclipse's IWorkbench (org.eclipse.ui.workbench can't run outside OSGi).
 */
package org.eclipse.ui;

public interface IWorkbench {

    boolean restart();
}
