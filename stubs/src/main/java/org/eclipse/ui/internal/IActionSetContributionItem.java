/*
 * Stand-in for Eclipse's IActionSetContributionItem (org.eclipse.ui.workbench can't run outside
 * OSGi): marks a contribution item that an action set put on the main toolbar.
 */
package org.eclipse.ui.internal;

public interface IActionSetContributionItem {
}
