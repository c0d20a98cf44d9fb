/*
 * Stand-in for e4's ITheme (org.eclipse.e4.ui.css.swt.theme can't run outside OSGi).
 */
package org.eclipse.e4.ui.css.swt.theme;

public interface ITheme {

    String getId();
}
