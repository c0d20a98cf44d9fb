/*
 * Stand-in for Eclipse's IWorkbenchPreferencePage (org.eclipse.ui.workbench can't run outside OSGi):
 * a preference page that the workbench initializes before showing it.
 */
package org.eclipse.ui;

import org.eclipse.jface.preference.IPreferencePage;

public interface IWorkbenchPreferencePage extends IPreferencePage {

    void init(IWorkbench workbench);
}
