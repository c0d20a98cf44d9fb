/*
 * Stand-in for Eclipse's org.eclipse.ui.IEditorInput (the workbench jar can't run outside OSGi):
 * what an editor edits; the handlers only pass it on.
 */
package org.eclipse.ui;

import org.eclipse.core.runtime.IAdaptable;

public interface IEditorInput extends IAdaptable {
}
