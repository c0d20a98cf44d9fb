/*
 * Custom-paints trees and tables with colors from ColorThemeManager, driven by CSS properties.
 * "liclipse-tree-fix" attaches an EraseItem listener that paints selected and hovered rows to
 * trees and tables, unwrapping a FilteredTree first. On Windows, trees also get a PaintItem
 * listener that redraws the expand arrows. "liclipse-text-parent-parent-fix" sets the CSS color as
 * the background of a Text's grandparent. Both listeners are shared static instances, removed
 * before being added so repeated styling never stacks them.
 */
package com.norretro.liclipse.theme.e4;

import com.github.eclipsecolortheme.ColorThemeManager;

import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.utils.PlatformUtils;
import org.eclipse.e4.ui.css.core.dom.properties.ICSSPropertyHandler;
import org.eclipse.e4.ui.css.core.engine.CSSEngine;
import org.eclipse.e4.ui.css.swt.dom.ControlElement;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.FilteredTree;
import org.w3c.dom.css.CSSValue;

/**
 * The fixes for the Tree implementation are only loaded if requested in the css:
 * liclipse-tree-fix: boolean
 */
public final class WidgetProperlyHandler implements ICSSPropertyHandler {

    /**
     * One instance is shared by every tree it is attached to; the ColorThemeManager singleton is
     * captured once, when the listener is created.
     */
    private static final Listener paintListener = new Listener() {
        ColorThemeManager colorThemeManager = ColorThemeManager.getSingleton();

        @Override
        public void handleEvent(Event event) {
            Widget item = event.item;
            // Only items with children get a redrawn arrow; leaf rows keep native drawing.
            if (!(item instanceof TreeItem)) {
                return;
            }
            TreeItem treeItem = (TreeItem) item;
            //Note: only draw if there are children!
            if (treeItem.getItemCount() == 0) {
                return;
            }

            GC gc = event.gc;

            Color foreground = colorThemeManager.getSWTColor("treeArrowsForeground");
            Color background;
            // Selected rows use the same currentLineInWidgets color that selectionListener fills
            // them with, so the patch over the native arrow blends in.
            if ((event.detail & SWT.SELECTED) != 0) {
                background = colorThemeManager.getSWTColor("currentLineInWidgets"); // selectionBackground
            } else {
                background = colorThemeManager.getSWTColorBackground(); // basicBackground
            }

            // Both colors are checked before anything is drawn, so a missing color leaves native
            // painting untouched.
            if (foreground == null) {
                return;
            }
            if (background == null) {
                return;
            }

            gc.setForeground(background);
            gc.setBackground(background);

            Tree parent = treeItem.getParent();
            boolean isCheckTree = (parent.getStyle() & SWT.CHECK) != 0;

            // The native expander is taken to sit 16 px left of the item, or 32 px when check
            // boxes are present. For example, event.x 40 gives baseX 24, or 8 in a check tree; the
            // 15x11 fill then covers it.
            int baseX = 0;
            if (isCheckTree) {
                baseX = event.x - 32;
            } else {
                baseX = event.x - 16;
            }

            // Fill with basic background (draw square to remove tree though)
            gc.fillRectangle(baseX, event.y + 4, 15, 11);

            gc.setForeground(foreground);

            baseX += 3;

            // Offsets to draw the arrow in the middle of the tree image and not on the upper-left corner.
            int w = 9;
            int h = 9;
            // Continuing the example with event.y 100: baseX becomes 27, so x = 27, y = 105 and
            // halfH = 4.
            int x = baseX;
            int y = event.y + 5;

            int halfH = h / 2;
            // Collapsed case, with the example: px0 28, py0 106, py1 110, px1 32, py2 114. This
            // draws a vertical edge from (28,106) to (28,114) and two edges meeting at (32,110),
            // an outlined right-pointing arrow.
            if (!treeItem.getExpanded()) {
                // Arrow pointing right
                int px0 = x + 1;
                int py0 = y + 1;
                int py1 = y + halfH + 1;
                int px1 = x + w / 2 + 1;
                int py2 = y + h;
                gc.drawLine(px0, py0, px0, py2);
                gc.drawLine(px0, py0, px1, py1);
                gc.drawLine(px0, py2, px1, py1);
            } else {
                // Filled triangle in the bottom-right corner
                int px0 = x;
                // Expanded case, with the example: the corners are (34,106), (34,113) and
                // (27,113), a filled triangle; the first point repeats to close the polygon.
                int py0 = y + 1;
                int px1 = x + w - 2;
                int py2 = y + h - 1;
                gc.setBackground(foreground);
                gc.fillPolygon(new int[] { px1, py0, px1, py2, px0, py2, px1, py0 });
                // Restores the row background after using the arrow color as the fill color.
                gc.setBackground(background);
            }
            event.detail &= ~SWT.BACKGROUND;
        }
    };

    /**
     * An EraseItem listener shared by all trees and tables it is attached to; it paints the row
     * highlight itself instead of the platform.
     */
    private static final Listener selectionListener = new Listener() {
        ColorThemeManager colorThemeManager = ColorThemeManager.getSingleton();

        @Override
        public void handleEvent(Event event) {
            boolean selected = (event.detail & SWT.SELECTED) != 0;
            // HOT is read before being cleared, and it is cleared for every item, so the native
            // hover highlight never shows, even when nothing is drawn below.
            boolean hot = (event.detail & SWT.HOT) != 0;

            // Disable native highlight
            event.detail &= ~SWT.HOT;

            //Note: hot = hover
            if (selected || hot) {
                Color foreground = colorThemeManager.getSWTColor("foreground"); // selectionForeground
                Color background = colorThemeManager.getSWTColor("currentLineInWidgets"); // selectionBackground
                if (foreground == null) {
                    return;
                }
                if (background == null) {
                    return;
                }

                GC gc = event.gc;
                // The cast holds because this listener is only attached to Tree and Table.
                Scrollable scrollable = (Scrollable) event.widget;
                Rectangle area = scrollable.getClientArea();
                // Stays 1 for other widgets; a Tree or Table without columns reports 0.
                int columnCount = 1;
                if (scrollable instanceof Tree) {
                    columnCount = ((Tree) scrollable).getColumnCount();
                } else if (scrollable instanceof Table) {
                    columnCount = ((Table) scrollable).getColumnCount();
                }

                boolean handlingOnlyHot = !selected && hot;
                // Hover on a multi-column widget returns after HOT was cleared, so that row gets
                // no hover highlight at all.
                if (handlingOnlyHot) {
                    if (columnCount > 1) {
                        //Hot items are only handled with just one column.
                        return;
                    }
                }

                int width = area.width;

                /* extend the selection/mouse over to the right */
                if (event.index == columnCount - 1 || columnCount == 0) {
                    // For the last column, or when there are no columns, the clipping is widened
                    // so the highlight reaches the right edge. For example, event.x 200 and a
                    // width of 500 adds the rectangle starting at 200 and 500 wide; the Region is
                    // an OS resource, so it is disposed right after use.
                    if (width > 0) {
                        Region region = new Region();
                        gc.getClipping(region);
                        region.add(event.x, event.y, width, event.height);
                        gc.setClipping(region);
                        region.dispose();
                    }
                }

                Color oldbackground = gc.getBackground();
                gc.setBackground(background);
                gc.setForeground(foreground);

                try {
                    // The alpha is saved so that hover-only painting at 80 of 255 stays
                    // translucent, and it is restored after both draws.
                    int alpha = gc.getAlpha();

                    if (handlingOnlyHot) {
                        gc.setAlpha(80);
                    }
                    gc.drawRectangle(0, event.y, width - 1, event.height - 1);

                    if (handlingOnlyHot) {
                        gc.setAlpha(80);
                    }
                    // Fills the whole client area but relies on the GC clipping to confine the
                    // paint to the item and the widened area.
                    gc.fillRectangle(0, area.y, area.width + 5, area.height);

                    gc.setAlpha(alpha);
                } finally {
                    // Restores only the background, even if drawing throws; the foreground is left
                    // as the selection color.
                    gc.setBackground(oldbackground);
                }
                // Stop platform painting to prevent overpainting of our background
                event.detail &= ~SWT.BACKGROUND;

                // Tables lose the SELECTED bit only when focused, and trees always lose it, so the
                // native selection does not paint over the custom fill.
                if (scrollable instanceof Table) {
                    if ((event.detail & SWT.FOCUSED) != 0) {
                        event.detail &= ~SWT.SELECTED;
                    }

                } else if (scrollable instanceof Tree) {
                    // Clear platform selection
                    event.detail &= ~SWT.SELECTED;
                }
            }
        }
    };

    /**
     * The CSS value is used only by the text fix; every branch returns false.
     */
    @Override
    public boolean applyCSSProperty(Object element, String property, CSSValue value, String pseudo, CSSEngine engine)
            throws Exception {
        if (element instanceof ControlElement) {
            ControlElement controlElement = (ControlElement) element;
            Object nativeWidget = controlElement.getNativeWidget();
            try {
                // The property is recognised but deliberately does nothing.
                if ("liclipse-dark-scrollbar".equals(property)) {
                    // Nothing is done for scrollbars.

                } else if ("liclipse-tree-fix".equals(property)) {
                    // A FilteredTree is replaced by its viewer's tree, so the listeners go on the
                    // actual Tree widget.
                    if (nativeWidget instanceof FilteredTree) {
                        FilteredTree filteredTree = (FilteredTree) nativeWidget;
                        TreeViewer viewer = filteredTree.getViewer();
                        nativeWidget = viewer.getTree();
                    }

                    if (nativeWidget instanceof Tree) {
                        Tree tree = (Tree) nativeWidget;
                        // The paint listener is only registered on Windows.
                        if (PlatformUtils.isWindowsPlatform()) {
                            // Remove-then-add keeps exactly one registration per widget when CSS
                            // is reapplied; removing a listener that is absent does nothing in
                            // SWT.
                            tree.removeListener(SWT.PaintItem, paintListener);
                            tree.addListener(SWT.PaintItem, paintListener);
                        }
                        tree.removeListener(SWT.EraseItem, selectionListener);
                        tree.addListener(SWT.EraseItem, selectionListener);

                    } else if (nativeWidget instanceof Table) {
                        Table table = (Table) nativeWidget;

                        //Note: paint listener is not used for tables.
                        table.removeListener(SWT.EraseItem, selectionListener);
                        table.addListener(SWT.EraseItem, selectionListener);

                    }
                } else if ("liclipse-text-parent-parent-fix".equals(property)) {
                    if (nativeWidget instanceof Text) {
                        Text text = (Text) nativeWidget;
                        // handling only the parent.parent...
                        Composite parent = text.getParent();
                        if (parent != null) {
                            Composite grandParent = parent.getParent();
                            if (grandParent != null) {
                                Display display = text.getDisplay();
                                // The engine converts the CSS value into an SWT Color for this
                                // display. Only the grandparent changes; a missing parent or
                                // grandparent skips the fix.
                                Color color = (Color) engine.convert(value, Color.class, display);
                                grandParent.setBackground(color);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, so it never reaches the CSS engine.
                Log.log(e);
            }
        }
        // false is returned on every path.
        return false;
    }

    @Override
    public String retrieveCSSProperty(Object element, String property, String pseudo, CSSEngine engine) throws Exception {
        // Nothing is retrieved for these properties.
        return null;
    }

}
