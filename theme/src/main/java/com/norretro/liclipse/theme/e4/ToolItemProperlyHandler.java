/*
 * A CSS property handler that replaces the images of specific tool items with images from the
 * theme plugin's image cache. Action-set items are matched by id and always get a fixed image.
 * Outline expand, collapse and sort buttons get a "_dark" variant when the last applied CSS
 * background was dark. No property value is ever read or reported.
 */
package com.norretro.liclipse.theme.e4;

import com.norretro.liclipse.theme.ApplyCss;
import com.norretro.liclipse.theme.ThemePlugin;

import org.norretro.liclipsetext.shared_ui.ImageCache;
import org.eclipse.e4.ui.css.core.dom.properties.ICSSPropertyHandler;
import org.eclipse.e4.ui.css.core.engine.CSSEngine;
import org.eclipse.e4.ui.css.swt.dom.ToolItemElement;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.internal.IActionSetContributionItem;
import org.w3c.dom.css.CSSValue;

public class ToolItemProperlyHandler implements ICSSPropertyHandler {

    /**
     * Ignores property, value and pseudo: any property routed here triggers the image check for
     * the matching tool items.
     */
    @Override
    public boolean applyCSSProperty(Object element, String property, CSSValue value, String pseudo, CSSEngine engine)
            throws Exception {
        if (element instanceof ToolItemElement) {
            ToolItemElement toolItemElement = (ToolItemElement) element;
            Object nativeWidget = toolItemElement.getNativeWidget();
            if (nativeWidget instanceof ToolItem) {
                ToolItem toolItem = (ToolItem) nativeWidget;
                Object data = toolItem.getData();

                // The two ids are checked independently, and each maps to one fixed icon path
                // whatever the theme.
                if (data instanceof IActionSetContributionItem) {
                    IContributionItem contributionItem = (IContributionItem) data;
                    if ("org.eclipse.debug.internal.ui.actions.RunDropDownAction".equals(contributionItem.getId())) {
                        ImageCache imageCache = ThemePlugin.getDefault().getImageCache();
                        toolItem.setImage(imageCache.get("icons/full/etool16/run_exc.gif"));
                    }
                    if ("org.eclipse.ui.externaltools.ExternalToolMenuDelegateToolbar".equals(contributionItem.getId())) {
                        ImageCache imageCache = ThemePlugin.getDefault().getImageCache();
                        toolItem.setImage(imageCache.get("icons/full/etool16/external_tools.gif"));
                    }
                } else if (data instanceof SubContributionItem) {
                    // Picks the icon variant: when dark, "icons/expand" becomes
                    // "icons/expand_dark.gif", otherwise "icons/expand.gif"; the same pattern
                    // holds for collapse and sort.
                    boolean currentThemeDark = ApplyCss.isLastThemeAppliedBackgroundDark();

                    SubContributionItem subContributionItem = (SubContributionItem) data;
                    // The wrapped item's id, not the wrapper's, identifies the outline button.
                    IContributionItem innerItem = subContributionItem.getInnerItem();
                    if ("outline.page.expand".equals(innerItem.getId())) {
                        ImageCache imageCache = ThemePlugin.getDefault().getImageCache();
                        toolItem.setImage(imageCache.get("icons/expand" + (currentThemeDark ? "_dark" : "") + ".gif"));
                    } else if ("outline.page.collapse".equals(innerItem.getId())) {
                        ImageCache imageCache = ThemePlugin.getDefault().getImageCache();
                        toolItem.setImage(imageCache.get("icons/collapseall" + (currentThemeDark ? "_dark" : "") + ".gif"));
                    } else if ("outline.page.sort".equals(innerItem.getId())) {
                        ImageCache imageCache = ThemePlugin.getDefault().getImageCache();
                        toolItem.setImage(imageCache.get("icons/alphab_sort" + (currentThemeDark ? "_dark" : "") + ".gif"));
                    }
                }

            }
        }
        // Returns false whether or not an image was replaced.
        return false;
    }

    @Override
    public String retrieveCSSProperty(Object element, String property, String pseudo, CSSEngine engine) throws Exception {
        // No value is ever retrieved for these properties.
        return null;
    }

}
