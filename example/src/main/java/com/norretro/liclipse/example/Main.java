/*
 * Runs one example job picked by the first command-line argument, acting as the host that the
 * editor framework and the workbench would be. The error and format jobs read a UTF-8 file and
 * hand it to a plug-in's collector or formatter, together with an editor input that adapts to
 * nothing. They print the markers or the formatted text to standard output. The JavaScript jobs
 * start that plug-in's activator before its handler runs; the HTML jobs do not. The theme job
 * builds a ThemeHost and runs its window's event loop until the window is closed, then stops both
 * theme plug-ins and prints every instance preference.
 */
package com.norretro.liclipse.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.text.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.norretro.liclipsetext.editor.handlers.extensions.ILiClipseErrorCollector;
import org.norretro.liclipsetext.editor.handlers.extensions.ILiClipseFormatHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.LiClipseActionContext;

import com.norretro.liclipse.editor.javascript.Activator;
import com.norretro.liclipse.editor.javascript.editors.handlers.JSErrorCollector;
import com.norretro.liclipse.editor.javascript.editors.handlers.JSFormatter;
import com.norretro.liclipse.editor.javascript.preferences.JSPreferences;
import com.norretro.liclipse.editor.javascript.preferences.JSPreferencesPage;
import com.github.eclipsecolortheme.ColorThemeApplier;
import com.norretro.liclipse.theme.ThemePlugin;
import com.norretro.liclipse.editor.html.editors.handlers.HtmlErrorCollector;
import com.norretro.liclipse.editor.html.editors.handlers.HtmlFormatter;

/**
 * The host's part of each job: calls the plug-ins as the editor framework and the workbench would.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // With no arguments the command is empty and falls through to the usage message. The file
        // commands read args[1] and fail with an index error when FILE is missing.
        String command = args.length > 0 ? args[0] : "";
        switch (command) {
            case "html-errors":
                printErrors(new HtmlErrorCollector(), new File(args[1]));
                break;
            case "html-format":
                printFormatted(new HtmlFormatter(), new File(args[1]));
                break;
            case "js-errors":
                startJavaScriptPlugin();
                printErrors(new JSErrorCollector(), new File(args[1]));
                break;
            case "js-format":
                startJavaScriptPlugin();
                printFormatted(new JSFormatter(), new File(args[1]));
                break;
            case "js-preferences | theme [NAME [APPLY_THEME_TO]]":
                editJavaScriptPreferences();
                break;
            case "theme":
                theme(args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
                break;
            default:
                System.err.println("Usage: html-errors FILE | html-format FILE | js-errors FILE | js-format FILE | js-preferences | theme [NAME [APPLY_THEME_TO]]");
                System.exit(2);
        }
    }

    /** Eclipse starts the plug-in before its handlers run. */
    static Activator startJavaScriptPlugin() throws Exception {
        Activator activator = new Activator();
        // Started with a null bundle context, as no OSGi framework runs here. The activator is
        // returned so the caller can read its store and stop it.
        activator.start(null);
        return activator;
    }

    /** The page as the workbench's preference dialog shows it; OK saves the plug-in's store. */
    static void editJavaScriptPreferences() throws Exception {
        Activator activator = startJavaScriptPlugin();
        JSPreferencesPage page = new JSPreferencesPage();
        page.init(PlatformUI.getWorkbench());
        page.setTitle("JavaScript");
        PreferenceManager manager = new PreferenceManager();
        manager.addToRoot(new PreferenceNode("javascript", page));
        // The dialog blocks in its own event loop until it is closed, so the values printed below
        // are those left after OK or Cancel.
        new PreferenceDialog(new Shell(Display.getDefault()), manager).open();
        for (String key : new String[] { JSPreferences.JSHINT_LOCATION, JSPreferences.BEAUTIFY_JS_LOCATION }) {
            System.out.println(key + "=" + activator.getPreferenceStore().getString(key));
        }
        activator.stop(null);
    }

    /**
     * The workbench's start with the theme plug-in, then the user's pick on the color theme
     * preference page when NAME is given ("Default" for none), and the window until it is closed;
     * then the instance preferences.
     */
    static void theme(String name, String applyTo) throws Exception {
        ThemeHost host = new ThemeHost();
        Shell window = host.createWindow();
        window.open();
        // startAddon must run before sendThemeChanged, because EventBroker.send reaches only the
        // handlers subscribed at that moment.
        host.startAddon();
        host.sendThemeChanged();
        if (name != null) {
            IPreferenceStore store = com.github.eclipsecolortheme.Activator.getDefault().getPreferenceStore();
            store.setValue("colorTheme", name);
            if (applyTo != null) {
                // APPLY_THEME_TO must be an integer; parseInt throws NumberFormatException
                // otherwise, before any theme is applied.
                store.setValue("APPLY_THEME_TO", Integer.parseInt(applyTo));
            }
            // Applies the color theme that the activator reports as current once colorTheme has
            // been set above.
            ColorThemeApplier.applyTheme.call(com.github.eclipsecolortheme.Activator.getDefault().getCurrentTheme());
        }
        window.layout(true, true);
        // The usual SWT loop runs until the user closes the window: it dispatches pending events
        // and sleeps when none are queued.
        while (!window.isDisposed()) {
            if (!host.display.readAndDispatch()) {
                host.display.sleep();
            }
        }
        // The plug-ins are stopped in the reverse order of their start in ThemeHost's constructor,
        // before the preferences are read back.
        ThemePlugin.getDefault().stop(null);
        com.github.eclipsecolortheme.Activator.getDefault().stop(null);
        ThemeHost.printPreferences();
    }

    /** The editor input of a file opened from outside a workspace: it adapts to nothing. */
    static IEditorInput editorInput() {
        return new IEditorInput() {
            @Override
            public <T> T getAdapter(Class<T> adapter) {
                return null;
            }
        };
    }

    static void printErrors(ILiClipseErrorCollector collector, File file) throws Exception {
        // Reads the whole file as UTF-8; bytes that are not valid UTF-8 make readString throw
        // MalformedInputException.
        String contents = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        List<Map<String, Object>> markers = collector.collectErrors(editorInput(), file, contents);
        for (Map<String, Object> marker : markers) {
            System.out.println("line " + marker.get("lineNumber")
                    + (marker.containsKey("charStart") ? " [" + marker.get("charStart") + "-" + marker.get("charEnd") + "]" : "")
                    + " severity " + marker.get("severity") + ": " + marker.get("message"));
        }
        System.out.println(markers.size() + " marker(s)");
    }

    static void printFormatted(ILiClipseFormatHandler formatter, File file) throws Exception {
        Document doc = new Document(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        // print, not println, so the text is written exactly as the formatter returns it. The
        // context passes UTF-8 as the file's encoding.
        System.out.print(formatter.format(new LiClipseActionContext(doc, editorInput(), file, "UTF-8")));
    }
}
