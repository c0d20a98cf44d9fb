/*
 * Stand-in for Eclipse's FilteredTree (org.eclipse.ui.workbench can't run outside OSGi): a filter
 * field above a tree viewer. The field does not filter here.
 */
package org.eclipse.ui.dialogs;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FilteredTree extends Composite {

    private final TreeViewer viewer;

    public FilteredTree(Composite parent, int treeStyle) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout());
        new Text(this, SWT.SEARCH).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        viewer = new TreeViewer(this, treeStyle);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    public TreeViewer getViewer() {
        return viewer;
    }
}
