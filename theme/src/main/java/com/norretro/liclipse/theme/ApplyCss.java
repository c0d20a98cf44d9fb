/*
 * Builds one CSS stylesheet for the whole workbench from a color theme and installs it in the SWT
 * CSS engine. apply reads a base text file, then loadAllCss and loadKnownCss append generated
 * rules built from two element lists. Only after all the text is assembled are the $-placeholders
 * swapped for the theme's hex colors, so the placeholders inside the generated rules are filled
 * too. The finished text replaces every stylesheet in the engine's document, and the engine
 * restyles the widgets. lastThemeApplied is shared static state holding the theme most recently
 * passed to apply, and isLastThemeAppliedBackgroundDark reads it back.
 */
package com.norretro.liclipse.theme;

import com.github.eclipsecolortheme.Activator;
import com.github.eclipsecolortheme.Color;
import com.github.eclipsecolortheme.ColorTheme;
import com.github.eclipsecolortheme.ColorThemeSetting;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.FastStringBuffer;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.ui.css.core.dom.ExtendedDocumentCSS;
import org.eclipse.e4.ui.css.core.engine.CSSEngine;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.e4.ui.css.swt.internal.theme.ThemeEngine;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.InputSource;

@SuppressWarnings("restriction")
public class ApplyCss {

    /**
     * Set on every call to apply, including null themes and calls that stop before any styling, so
     * it tracks the last theme requested rather than the last CSS installed.
     */
    static ColorTheme lastThemeApplied = null;

    /**
     * Returns false when no theme has been applied or the last one was null; otherwise it asks the
     * theme whether its background entry is dark. The field is copied to a local first so the null
     * check and the call see the same reference.
     */
    public static boolean isLastThemeAppliedBackgroundDark() {
        final ColorTheme last = lastThemeApplied;
        if (last == null) {
            return false;
        }
        return last.isDarkColor("background");
    }

    /**
     * Thrown by checkValid for a character outside the selector alphabet; every caller in this
     * class catches it and logs it.
     */
    private static class InvalidCharException extends Exception {

        public InvalidCharException(String string) {
            super(string);
        }

    }

    /**
     * One #id selector paired with the element names that become descendant selectors under it;
     * the constructor validates both, so a built instance holds only allowed characters.
     */
    private static class IdAndElements {

        private final String id;

        private final String[] elements;

        public IdAndElements(String id, String[] elements) throws InvalidCharException {
            checkValid(id);
            for (String element : elements) {
                checkValid(element);
            }

            this.id = id;
            this.elements = elements;
        }

        /**
         * Accepts letters, digits and the characters # - space > *, and throws on the first other
         * character. For example "#view > Tree" passes, while "Tree.x" fails at the dot, so class
         * and pseudo selectors cannot appear in the lists.
         */
        private static void checkValid(String s) throws InvalidCharException {
            int length = s.length();
            for (int i = 0; i < length; i++) {
                char c = s.charAt(i);
                if (!Character.isLetterOrDigit(c) && !(c == '#' || c == '-' || c == ' ' || c == '>' || c == '*')) {
                    throw new InvalidCharException("Found invalid char: " + c);
                }
            }
        }
    }

    public static void apply(ColorTheme currentTheme) {
        lastThemeApplied = currentTheme;
        if (currentTheme == null) {
            return;
        }

        // The stylesheet is only built when the APPLY_THEME_TO preference is 2 or 3; for any other
        // value the theme is recorded but nothing is restyled.
        IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
        int applyTo = preferenceStore.getInt("APPLY_THEME_TO");
        if (applyTo != 3 && applyTo != 2) {
            return;
        }

        // Any failure reading or building the three files is logged, and apply carries on with
        // whatever text was accumulated before the failure, possibly an empty string.
        String css = "";
        try {
            File relativePath = ThemePlugin.getBundleInfo().getRelativePath(new Path("/css/liclipse_base.txt"));
            css += FileUtils.getFileContents(relativePath);
            // Order matters: the generated rules are appended after the base file and before the
            // placeholder replacement below, which is what fills their $BACK_COLOR, $FORE_COLOR
            // and $SELECTION_BACKGROUND_COLOR tokens.
            css = loadAllCss(css);
            css = loadKnownCss(css);
        } catch (Exception e) {
            Log.log(e);
        }

        IThemeEngine themeEngine = ThemePlugin.getDefault().getThemeEngine();
        // Switches to the plugin's base theme before the custom stylesheet is layered in; this
        // runs even if the CSS text failed to load.
        themeEngine.setTheme("com.norretro.liclipse.theme.basetheme", true);

        Map<String, ColorThemeSetting> entries = currentTheme.getEntries();

        // The theme must define all nine keys read here. A missing key makes get return null, and
        // the getColor call then throws outside any try, ending apply before anything is styled.
        Color background = entries.get("background").getColor();
        Color foreground = entries.get("foreground").getColor();
        Color hyperlink = entries.get("hyperlink").getColor();
        Color selection = entries.get("selectionBackground").getColor();
        Color selectedTabBackground = entries.get("selectedTabBackground").getColor();
        Color selectedTabInitialBackground = entries.get("selectedTabInitialBackground").getColor();
        Color selectedTabActiveInitialBackground = entries.get("selectedTabActiveInitialBackground").getColor();
        Color scrollForeground = entries.get("scrollForeground").getColor();
        Color scrollBackground = entries.get("scrollBackground").getColor();

        // Link colors are the same in both branches; only the heap indicator differs. On a dark
        // background its foreground takes the background color and its background takes
        // scrollForeground, while on a light background it uses the plain foreground on the
        // background.
        if (currentTheme.isDarkColor("background")) {
            css = css.replace("$LINK_BACK_COLOR", background.asHex());
            css = css.replace("$LINK_FORE_COLOR", foreground.asHex());
            css = css.replace("$LINK_HYPERLINK_FORE_COLOR", hyperlink.asHex());
            css = css.replace("$HEAP_FOREGROUND_COLOR", background.asHex());
            css = css.replace("$HEAP_BACKGROUND_COLOR", scrollForeground.asHex());
        } else {
            css = css.replace("$LINK_BACK_COLOR", background.asHex());
            css = css.replace("$LINK_FORE_COLOR", foreground.asHex());
            css = css.replace("$LINK_HYPERLINK_FORE_COLOR", hyperlink.asHex());
            css = css.replace("$HEAP_FOREGROUND_COLOR", foreground.asHex());
            css = css.replace("$HEAP_BACKGROUND_COLOR", background.asHex());
        }

        Display display = Display.getDefault();
        css = css.replace("$BACK_EDITOR_COLOR", background.asHex());
        css = css.replace("$BACK_COLOR", background.asHex());
        css = css.replace("$SELECTION_BACKGROUND_COLOR", selection.asHex());
        css = css.replace("$SELECTED_TAB_BACK_COLOR", selectedTabBackground.asHex());
        css = css.replace("$SELECTED_TAB_INITIAL_BACK_COLOR", selectedTabInitialBackground.asHex());
        css = css.replace("$SELECTED_TAB_ACTIVE_INITIAL_BACK_COLOR", selectedTabActiveInitialBackground.asHex());
        css = css.replace("$FORE_COLOR", foreground.asHex());
        css = css.replace("$SCROLL_FOREGROUND_COLOR", scrollForeground.asHex());
        css = css.replace("$SCROLL_BACKGROUND_COLOR", scrollBackground.asHex());

        // $DEFAULT_SYSTEM_WIDGET_COLOR comes from the platform's widget background, not from the
        // theme, and is converted through Color so it is written as hex like the others.
        org.eclipse.swt.graphics.Color systemWidgetBackgroundColor = display
                .getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
        css = css.replace("$DEFAULT_SYSTEM_WIDGET_COLOR", new Color(systemWidgetBackgroundColor.getRGB()).asHex());


        css = css.replace("$TOOLBAR_COLOR", background.asHex());

        try {
            CSSEngine engine = WidgetElement.getEngine(display);
            // A null engine is turned into an exception so it reaches the generic handler below
            // and is logged instead of being dereferenced.
            if (engine == null) {
                throw new RuntimeException("WidgetElement.getEngine(display) returned null engine!");
            }

            if (themeEngine != null) {
                ((ThemeEngine) themeEngine).resetCurrentTheme();
            }
            ExtendedDocumentCSS doc = (ExtendedDocumentCSS) engine.getDocumentCSS();
            Reader reader = new StringReader(css);
            // Every existing stylesheet is dropped right after the current theme is reset, so the
            // text built above becomes the only sheet in the document.
            doc.removeAllStyleSheets();
            InputSource source = new InputSource();

            // The source is given the bundle's basetheme.css location as its URI; if the
            // conversion fails, that is logged and parsing continues with only the character
            // stream.
            URL url = ThemePlugin.getDefault().getBundle().getEntry("/css/basetheme.css");
            try {
                source.setURI(url.toURI().toString());
            } catch (URISyntaxException e) {
                Log.log(e);
            }

            source.setCharacterStream(reader);
            doc.addStyleSheet(engine.parseStyleSheet(source));
            // reapply re-runs styling so widgets that already exist pick up the new sheet.
            engine.reapply();
        } catch (CSSParseException e) {
            Log.log("Error: line " + e.getLineNumber() + " col " + e.getColumnNumber() + ": " + e.getLocalizedMessage(),
                    e);
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Reads all_elements.txt. Blank lines and // lines are skipped, and lines starting with -- are
     * kept verbatim, without the prefix, to be appended later. Every other line becomes one
     * selector in a comma list that gets a single background and foreground rule. For example, the
     * lines Tree, Table and -- Foo{x:y} yield Tree and Table joined by a comma, the shared rule,
     * then Foo{x:y} on its own line.
     */
    private static String loadAllCss(String css) throws CoreException {
        //loads all_elements.txt
        File relativePath;
        String fileContents;
        relativePath = ThemePlugin.getBundleInfo().getRelativePath(new Path("/css/all_elements.txt"));
        fileContents = FileUtils.getFileContents(relativePath);
        FastStringBuffer buf = new FastStringBuffer();
        List<String> elementsWithCustomCss = new ArrayList<String>();

        for (String line : StringUtils.iterLines(fileContents)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("//")) {
                continue;
            }
            if (line.startsWith("--")) {
                elementsWithCustomCss.add(line.substring(2).trim());
            } else {
                if (buf.length() > 0) {
                    buf.append(",\n");
                }
                try {
                    // A line with an invalid character is only logged; it is still appended below.
                    IdAndElements.checkValid(line); // just log
                } catch (ApplyCss.InvalidCharException e) {
                    Log.log("Ignored line: " + line, e);
                }
                buf.append(line);
            }
        }

        String all = buf.toString();
        all += "{background-color: $BACK_COLOR;color: $FORE_COLOR;   }";
        buf.clear();

        // The custom lines follow the shared rule, each preceded by a newline.
        for (String line : elementsWithCustomCss) {
            buf.append('\n').append(line);
        }
        all += buf.toString();
        css += all;
        return css;
    }

    /**
     * Reads known_elements.txt, where each line has the form #id: A, B and expands into selectors
     * for the id itself and for each listed element under it. Entries before the line --
     * liclipse-text-parent-parent-fix:true go into one list that gets the full rule with tab and
     * header colors. Entries after that line go into a second list whose rule adds the
     * liclipse-text-parent-parent-fix property.
     */
    private static String loadKnownCss(String css) throws CoreException {
        File relativePath;
        String fileContents;
        //loads known_elements.txt
        relativePath = ThemePlugin.getBundleInfo().getRelativePath(new Path("/css/known_elements.txt"));
        List<IdAndElements> idAndElementsList = new ArrayList<ApplyCss.IdAndElements>();
        List<IdAndElements> idAndElementsListWithFix = new ArrayList<ApplyCss.IdAndElements>();
        List<IdAndElements> addTo = idAndElementsList;

        fileContents = FileUtils.getFileContents(relativePath);

        // Everything after the -- add-as-is marker is not parsed as entries; it is appended
        // unchanged after the generated rules.
        List<String> addAsIsSplit = StringUtils.split(fileContents, "-- add-as-is");
        String addAsIs = "";
        if (addAsIsSplit.size() > 0) {
            fileContents = addAsIsSplit.get(0);
            addAsIs = addAsIsSplit.get(1);
        }

        for (String line : StringUtils.iterLines(fileContents)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("//")) {
                continue;
            }
            if (line.equals("-- liclipse-text-parent-parent-fix:true")) {
                addTo = idAndElementsListWithFix;
                continue;
            }

            // Rejected lines are logged and skipped: lines with no colon, an id not starting with
            // #, or an id shorter than three characters including the #, so #ab is the shortest
            // accepted id.
            int colon = line.indexOf(":");
            if (colon == -1) {
                Log.log("Ignoring line because a colon could not be found:" + line);
                continue;
            }
            String id = line.substring(0, colon);
            if (!id.startsWith("#")) {
                Log.log("Ignoring line because it does not start with '#':" + line);
                continue;
            }

            if (id.length() < 3) {
                Log.log("Ignoring line because id len < 3:" + line);
                continue;
            }

            String elements = line.substring(colon + 1);
            List<String> split = StringUtils.split(elements, ',');

            List<String> finalElements = new ArrayList<String>();
            boolean foundComposite = false;
            // Elements are trimmed and empty ones dropped. Composite is appended unless the list
            // already names it or, before naming it, contains --no-Composite, which is itself
            // removed. For example, "#view: Tree, Label" gives Tree, Label, Composite, while
            // "#view: --no-Composite, Tree" gives just Tree.
            for (String element : split) {
                element = element.trim();
                if (element.length() > 0) {
                    if (!foundComposite && element.equals("Composite")) {
                        foundComposite = true; // If it has composite in an element, treat it as having composite!
                    }
                    if (!foundComposite && element.equals("--no-Composite")) {
                        foundComposite = true; // Skip Composite
                        continue;
                    }
                    finalElements.add(element);
                }
            }
            if (!foundComposite) {
                finalElements.add("Composite"); // All include Composite (if not specified otherwise)
            }
            // An invalid character anywhere in the id or its elements drops the whole entry with a
            // log message.
            try {
                addTo.add(new IdAndElements(id, finalElements.toArray(new String[finalElements.size()])));
            } catch (ApplyCss.InvalidCharException e) {
                Log.log("Error adding Composite on line: " + line, e);
            }
        }

        FastStringBuffer buf = createElementsListBuffer(idAndElementsList);
        FastStringBuffer bufWithFix = createElementsListBuffer(idAndElementsListWithFix);

        String known = "";
        known += buf.toString()
                + "{\n background-color: $BACK_COLOR;\n color: $FORE_COLOR;\n liclipse-tree-fix: true;\n"
                + "    text-background-color: $BACK_COLOR;\n"
                + "    tb-toggle-hover-color: $SELECTION_BACKGROUND_COLOR;\n"
                + "    tb-toggle-color: $SELECTION_BACKGROUND_COLOR;\n"
                + "    h-hover-full-color: $SELECTION_BACKGROUND_COLOR;\n"
                + "    h-hover-light-color: $SELECTION_BACKGROUND_COLOR;\n"
                + "    h-bottom-keyline-2-color: $SELECTION_BACKGROUND_COLOR;\n"
                + "    h-bottom-keyline-1-color: $SELECTION_BACKGROUND_COLOR;"
                + "    background-color: $BACK_COLOR;\n" + "    background-image: $BACK_COLOR;\n"
                + "       background-color-titlebar: $BACK_COLOR;\n"
                + "       background-color-gradient-titlebar: $BACK_COLOR;\n"
                + "       border-color-titlebar: $BACK_COLOR;\n" + "}\n";

        // The second rule is only emitted when at least one entry followed the fix marker; the
        // first rule is always written.
        if (idAndElementsListWithFix.size() > 0) {
            known += bufWithFix.toString()
                    + "{\n   background-color: $BACK_COLOR;\n   color: $FORE_COLOR;\n   liclipse-tree-fix: true;\n   liclipse-text-parent-parent-fix: $BACK_COLOR;\n}\n\n";
        }

        css += known;

        css += addAsIs;
        return css;
    }

    /**
     * Joins entries with a comma and newline. Each id contributes itself and then "id element" for
     * every element, so #view with Tree and Composite yields #view, #view Tree and #view Composite
     * on separate lines. The 100 characters per entry only sets the initial capacity.
     */
    private static FastStringBuffer createElementsListBuffer(List<IdAndElements> idAndElementsList) {
        FastStringBuffer buf = new FastStringBuffer(idAndElementsList.size() * 100);
        for (IdAndElements idAndElements : idAndElementsList) {
            if (buf.length() > 0) {
                buf.append(",\n");
            }
            buf.append(idAndElements.id);
            for (String element : idAndElements.elements) {
                buf.append(",\n");
                buf.append(idAndElements.id).append(' ').append(element);
            }
        }
        return buf;
    }

}
