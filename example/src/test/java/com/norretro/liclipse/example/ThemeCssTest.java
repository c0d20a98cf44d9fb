/*
 * Checks what the theme plug-in does to a window of workbench parts: the CSS it generates from a
 * color theme, the preferences it writes for other plug-ins, the listeners it adds to trees and
 * tables, and the images it sets on tool items. One ThemeHost serves the whole class, while each
 * test gets a fresh window and starts from a reverted state with LiClipse Dark chosen. apply sets
 * APPLY_THEME_TO, runs ApplyCss and ApplyGeneral, then drains the event loop so widgets are
 * restyled before any assertion. Widgets are found by type and position in a depth-first walk of
 * the window.
 */
package com.norretro.liclipse.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.css.core.engine.CSSEngine;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

import com.github.eclipsecolortheme.Activator;
import com.github.eclipsecolortheme.Color;
import com.github.eclipsecolortheme.ColorTheme;
import com.github.eclipsecolortheme.ColorThemeSetting;
import com.norretro.liclipse.theme.ApplyCss;
import com.norretro.liclipse.theme.ApplyGeneral;
import com.norretro.liclipse.theme.ThemePlugin;
import com.norretro.liclipse.theme.e4.LiClipseThemeResourceLocator;

/** Jobs 6, 7, 10 and 11: the generated CSS on a window of workbench parts, and other plug-ins' colors. */
class ThemeCssTest {

    /**
     * Made once for the class; the display, engines and registry outlive each test's window.
     */
    static ThemeHost host;
    Shell window;
    IPreferenceStore colors;
    ColorTheme dark;
    ColorTheme light;

    @BeforeAll
    static void startHost() throws Exception {
        host = new ThemeHost();
        host.themeEngine.registerResourceLocator(new LiClipseThemeResourceLocator(), new String[0]);
    }

    @BeforeEach
    void openWindow() throws Exception {
        window = host.createWindow();
        window.open();
        colors = Activator.getDefault().getPreferenceStore();
        colors.setValue("colorTheme", "LiClipse Dark");
        // The theme that colorTheme now names, as read back from the activator.
        dark = Activator.getDefault().getCurrentTheme();
        // A one-entry theme whose background is rgb(250, 250, 250); the heap-status assertions
        // depend on that value.
        light = new ColorTheme("E4 Dark");
        light.getEntries().put("background", new ColorThemeSetting(new Color(new RGB(250, 250, 250))));
        // Reverting before each test keeps one test's colors and preferences from leaking into the
        // next.
        apply(null, 2);
    }

    @AfterEach
    void closeWindow() {
        window.dispose();
    }

    void apply(ColorTheme theme, int applyTo) {
        // Set before ApplyCss and ApplyGeneral run, since the tests below get different results
        // for each level.
        colors.setValue("APPLY_THEME_TO", applyTo);
        ApplyCss.apply(theme);
        ApplyGeneral.apply(theme, theme == null);
        // The engine restyles the widgets as the event loop reaches them.
        while (host.display.readAndDispatch()) {
        }
    }

    static <T> List<T> find(Control control, Class<T> type, List<T> found) {
        // Pre-order walk, so indices follow creation order. Tree 0 is the outline's and Tree 1 the
        // project explorer's; ToolBar 0 is the main toolbar and ToolBar 1 the outline's.
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                find(child, type, found);
            }
        }
        return found;
    }

    <T> T find(Class<T> type, int index) {
        // Throws IndexOutOfBoundsException when the window has fewer widgets of that type.
        return find(window, type, new ArrayList<T>()).get(index);
    }

    static String css(ColorTheme theme, String key) {
        RGB rgb = theme.getEntries().get(key).getColor().getRGB();
        // Formats the color the way the CSS engine prints it: RGB 250, 250, 250 becomes "rgb(250,
        // 250, 250)".
        return "rgb(" + rgb.red + ", " + rgb.green + ", " + rgb.blue + ")";
    }

    /** The rules that the CSS engine holds. */
    static String css() {
        StringBuilder css = new StringBuilder();
        // Reads the rules back from the engine's document, sheet by sheet and rule by rule, one
        // rule's text per line.
        StyleSheetList sheets = WidgetElement.getEngine(host.display).getDocumentCSS().getStyleSheets();
        for (int s = 0; s < sheets.getLength(); s++) {
            CSSRuleList rules = ((CSSStyleSheet) sheets.item(s)).getCssRules();
            for (int i = 0; i < rules.getLength(); i++) {
                css.append(rules.item(i).getCssText()).append('\n');
            }
        }
        return css.toString();
    }

    @Test
    void cssIsBuiltFromTheFilesWithTheThemeColorsOfItsBranch() throws Exception {
        // The expected text below pins both the colors substituted and the order of the rules.
        apply(dark, 3);
        String css = css();
        assertTrue(css.contains("*#org-eclipse-ui-HeapStatus { background-color: " + css(dark, "scrollForeground")
                + ";\ncolor: " + css(dark, "background") + "; }"), css);
        assertTrue(css.contains("Shell, Composite, Canvas, Label, Tree, Table, Text, StyledText, ToolBar, CTabFolder {"
                + " background-color: " + css(dark, "background") + ";\ncolor: " + css(dark, "foreground")
                + "; }\nTree, Table { swt-lines-visible: false; }\n*#org-eclipse-ui-navigator-ProjectExplorer, "
                + "*#org-eclipse-ui-navigator-ProjectExplorer Tree, *#org-eclipse-ui-navigator-ProjectExplorer FilteredTree, "
                + "*#org-eclipse-ui-navigator-ProjectExplorer Composite, *#org-eclipse-ui-views-ContentOutline,"), css);
        assertTrue(css.contains("*#org-eclipse-ui-views-ProblemView Tree { background-color"), css);
        assertTrue(css.contains("liclipse-text-parent-parent-fix: " + css(dark, "background") + "; }\nToolBar ToolItem {"), css);
        assertFalse(css.contains("$") || css.contains("widget types"), css);
        // The styles must also have reached the widgets: the outline tree's foreground and the
        // problems table's grid lines.
        assertEquals(dark.getEntries().get("foreground").getColor().getRGB(), find(Tree.class, 0).getForeground().getRGB());
        assertFalse(find(Table.class, 0).getLinesVisible());
        assertNotNull(find(ToolBar.class, 0).getBackgroundImage(), "url(liclipse-theme://...) read through the locator");

        // Level 2 with the light theme regenerates the rules, so the heap status now takes its
        // 250, 250, 250 background.
        apply(light, 2);
        assertTrue(css().contains("*#org-eclipse-ui-HeapStatus { background-color: rgb(250, 250, 250);\ncolor: "
                + css(light, "foreground") + "; }"), css());

        // With APPLY_THEME_TO 0 or 1 the CSS engine keeps what it had.
        apply(dark, 1);
        apply(dark, 0);
        // The light background from the last level-2 apply is still there after both calls.
        assertTrue(css().contains("*#org-eclipse-ui-HeapStatus { background-color: rgb(250, 250, 250)"), css());
    }

    @Test
    void otherPluginsGetTheColorsOfTheirGroupsAndLoseThemOnRevert() {
        IEclipsePreferences workbench = InstanceScope.INSTANCE.getNode("org.eclipse.ui.workbench");
        IEclipsePreferences debug = InstanceScope.INSTANCE.getNode("org.eclipse.debug.ui");
        String hyperlink = dark.getEntries().get("hyperlink").getColor().asRGB();
        // Level 1 writes workbench colors such as hyperlink and compare incoming, but not the
        // content assist or console backgrounds.
        apply(dark, 1);
        assertEquals(hyperlink, workbench.get("HYPERLINK_COLOR", null));
        assertEquals(dark.getEntries().get("compareIncoming").getColor().asRGB(), workbench.get("INCOMING_COLOR", null));
        assertNull(workbench.get("CONTENT_ASSIST_BACKGROUND_COLOR", null));
        assertNull(debug.get("org.eclipse.debug.ui.consoleBackground", null));

        for (int applyTo : new int[] { 2, 3 }) {
            // Reverts first, so each level is checked from a clean state rather than from what the
            // previous level wrote.
            apply(null, applyTo);
            apply(dark, applyTo);
            String background = dark.getEntries().get("background").getColor().asRGB();
            assertEquals(background, debug.get("org.eclipse.debug.ui.consoleBackground", null));
            assertEquals(background, workbench.get("CONTENT_ASSIST_BACKGROUND_COLOR", null));
            assertEquals(hyperlink, workbench.get("LINK_COLOR", null));
            assertEquals(dark.getEntries().get("keyword").getColor().asRGB(),
                    InstanceScope.INSTANCE.getNode("org.eclipse.ui.editors").get("linked.exit.color", null));
            assertEquals(background, InstanceScope.INSTANCE.getNode("org.python.pydev.shared_interactive_console")
                    .get("pydevconsole_background_color", null));
        }
        // A null theme removes the written values again.
        apply(null, 2);
        assertNull(workbench.get("HYPERLINK_COLOR", null));
        assertNull(debug.get("org.eclipse.debug.ui.consoleBackground", null));
    }

    @Test
    void treesAndTablesPaintTheirSelectionOnceAndTextsColorTheirGrandparent() throws Exception {
        // Applied twice to show that listeners are not stacked: each tree and table ends with
        // exactly one EraseItem listener.
        apply(dark, 2);
        apply(dark, 2);
        Tree tree = find(Tree.class, 0);
        Table table = find(Table.class, 0);
        for (Control control : new Control[] { tree, find(Tree.class, 1), table }) {
            assertEquals(1, control.getListeners(SWT.EraseItem).length, control.toString());
        }

        // Draws onto a 40x20 image; the event covers its left 20x20, so pixel (10, 10) lies inside
        // the painted area.
        Image image = new Image(host.display, 40, 20);
        GC gc = new GC(image);
        Event event = new Event();
        event.gc = gc;
        event.widget = tree;
        event.width = event.height = 20;
        event.detail = SWT.SELECTED | SWT.HOT | SWT.BACKGROUND;
        tree.getListeners(SWT.EraseItem)[0].handleEvent(event);
        // The tree's listener clears every detail bit after painting the row itself, so nothing
        // native is drawn over it.
        assertEquals(0, event.detail);
        assertEquals(dark.getEntries().get("currentLineInWidgets").getColor().getRGB(),
                image.getImageData().palette.getRGB(image.getImageData().getPixel(10, 10)));
        event.widget = table;
        event.detail = SWT.SELECTED;
        table.getListeners(SWT.EraseItem)[0].handleEvent(event);
        assertEquals(SWT.SELECTED, event.detail, "a table keeps its native selection unless focused");
        event.detail = SWT.SELECTED | SWT.FOCUSED;
        table.getListeners(SWT.EraseItem)[0].handleEvent(event);
        // With focus the table's listener clears SELECTED but leaves FOCUSED.
        assertEquals(SWT.FOCUSED, event.detail);
        gc.dispose();
        image.dispose();

        CSSEngine engine = WidgetElement.getEngine(host.display);
        // Parses a custom property for the console Text; applying it colors the Text's
        // grandparent, the console view composite.
        engine.parseStyleSheet(new StringReader("#org-eclipse-ui-console-ConsoleView Text { liclipse-text-parent-parent-fix: #102030; }"));
        engine.applyStyles(window, true);
        // Text 1 is the console's, because the project explorer's FilteredTree holds its filter
        // Text and comes earlier in the walk.
        assertEquals(new RGB(0x10, 0x20, 0x30), find(Text.class, 1).getParent().getParent().getBackground().getRGB());
    }

    @Test
    void toolItemsTakeTheBundleImagesDarkOnesAfterADarkTheme() {
        apply(light, 2);
        ToolBar outline = find(ToolBar.class, 1);
        // After the light theme the outline buttons show the plain bundle icons, as the very Image
        // instances held in the plug-in's cache.
        assertSame(ThemePlugin.getDefault().getImageCache().get("icons/expand.gif"), outline.getItem(0).getImage());
        // After a dark theme the outline buttons switch to the _dark variants, while the
        // action-set buttons take the run and external-tools icons.
        apply(dark, 2);
        assertSame(ThemePlugin.getDefault().getImageCache().get("icons/full/etool16/run_exc.gif"),
                find(ToolBar.class, 0).getItem(0).getImage());
        assertSame(ThemePlugin.getDefault().getImageCache().get("icons/full/etool16/external_tools.gif"),
                find(ToolBar.class, 0).getItem(1).getImage());
        String[] dark = { "icons/expand_dark.gif", "icons/collapseall_dark.gif", "icons/alphab_sort_dark.gif" };
        for (int i = 0; i < dark.length; i++) {
            assertSame(ThemePlugin.getDefault().getImageCache().get(dark[i]), outline.getItem(i).getImage());
        }
    }
}
