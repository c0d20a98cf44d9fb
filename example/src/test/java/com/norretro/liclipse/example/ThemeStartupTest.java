package com.norretro.liclipse.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.github.eclipsecolortheme.Activator;
import com.github.eclipsecolortheme.ColorThemeApplier;
import com.norretro.liclipse.theme.ThemePlugin;
import com.norretro.liclipse.theme.e4.LiClipseThemeResourceLocator;
import com.norretro.liclipse.theme.e4.ProcessThemeActivationOnStartup;

/** Jobs 8 and 9: the startup addon with its first-run dialog, and the liclipse-theme:// locator. */
class ThemeStartupTest {

    static ThemeHost host;
    IPreferenceStore colors;
    IPreferenceStore theme;
    /**
     * These nodes show whether theme colors were written for the workbench and for the LiClipse
     * editor.
     */
    IEclipsePreferences workbench = InstanceScope.INSTANCE.getNode("org.eclipse.ui.workbench");
    IEclipsePreferences editor = InstanceScope.INSTANCE.getNode("com.norretro.liclipse.editor");

    @BeforeAll
    static void startHost() throws Exception {
        host = new ThemeHost();
    }

    /** A first start: nothing chosen yet, Eclipse's default e4 theme, no theme colors written. */
    @BeforeEach
    void firstStart() throws Exception {
        colors = Activator.getDefault().getPreferenceStore();
        theme = ThemePlugin.getDefault().getPreferenceStore();
        for (String key : new String[] { "colorTheme", "APPLY_THEME_TO", "SKIP_APPLY_FIX_TO_NON_DARK" }) {
            colors.setToDefault(key);
        }
        theme.setToDefault("CHECKED_INITIALIZATION");
        // The second argument persists the choice of theme as well.
        host.themeEngine.setTheme(ThemeHost.DEFAULT_E4_THEME, true);
        // A null theme reverts the colors that earlier applies wrote.
        ColorThemeApplier.applyTheme.call(null);
    }

    /** Answers a dialog once the event loop reaches it: picks the choice and presses the button. */
    static boolean[] answer(String title, String choice, String button) {
        // An array lets the queued runnable report back. It stays false when no shell with that
        // title exists at the moment the runnable runs.
        boolean[] shown = new boolean[1];
        // Queued rather than run now: the dialog opens later, and its modal event loop is what
        // runs this runnable.
        host.display.asyncExec(() -> {
            for (Shell shell : host.display.getShells()) {
                if (shell.getText().equals(title)) {
                    shown[0] = true;
                    for (Button b : ThemeCssTest.find(shell, Button.class, new ArrayList<Button>())) {
                        // Selects only the button whose text equals choice and clears the rest; a
                        // null choice clears them all.
                        b.setSelection(b.getText().equals(choice));
                    }
                    for (Button b : ThemeCssTest.find(shell, Button.class, new ArrayList<Button>())) {
                        // Mnemonic ampersands are removed first, so "&OK" matches "OK". Only the
                        // first matching button is pressed.
                        if (b.getText().replace("&", "").equals(button)) {
                            b.notifyListeners(SWT.Selection, null);
                            return;
                        }
                    }
                }
            }
        });
        return shown;
    }

    /** A start of the workbench: the addon made and the themeChanged event sent; a restart is declined. */
    boolean[][] start(String choice) throws Exception {
        // applied is static and survives from one start to the next in the JVM, so it is reset to
        // make this start act like a fresh launch.
        Field applied = ProcessThemeActivationOnStartup.class.getDeclaredField("applied");
        applied.setAccessible(true);
        applied.set(null, false);
        host.startAddon();
        // Queued before the event is sent, because the dialog opens while the event is handled. A
        // null choice answers with Cancel.
        boolean[] dialog = answer("Initial setup", choice, choice == null ? "Cancel" : "OK");
        host.sendThemeChanged();
        boolean[] restart = answer("Restart?", null, "No");
        // Drains the queue so the restart answer and any pending work run before the results are
        // read.
        while (host.display.readAndDispatch()) {
        }
        return new boolean[][] { dialog, restart };
    }

    String color(String key) {
        // Returns the color in asRGB's string form, the same form the plug-in writes to the
        // preferences.
        return Activator.getDefault().getCurrentTheme().getEntries().get(key).getColor().asRGB();
    }

    @Test
    void firstRunDialogSetsUpTheChosenLookOnce() throws Exception {
        boolean[][] shown = start("Dark: LiClipse Dark for the whole IDE");
        assertTrue(shown[0][0] && shown[1][0], "dialog and restart question");
        assertEquals("LiClipse Dark", colors.getString("colorTheme"));
        // Choosing LiClipse Dark applies the theme at level 2 and switches to the plug-in's base
        // e4 theme.
        assertEquals(2, colors.getInt("APPLY_THEME_TO"));
        assertTrue(colors.getBoolean("SKIP_APPLY_FIX_TO_NON_DARK") && theme.getBoolean("CHECKED_INITIALIZATION"));
        assertEquals("com.norretro.liclipse.theme.basetheme", host.themeEngine.getActiveTheme().getId());
        assertEquals(color("hyperlink"), workbench.get("HYPERLINK_COLOR", null));
        assertEquals(color("background"), editor.get("background", null));

        // Later events, even to another addon, are ignored.
        theme.setValue("CHECKED_INITIALIZATION", false);
        // applied is not reset here, so this addon ignores the event and CHECKED_INITIALIZATION
        // stays false.
        host.startAddon();
        boolean[] dialog = answer("Initial setup", null, "Cancel");
        host.sendThemeChanged();
        while (host.display.readAndDispatch()) {
        }
        assertFalse(dialog[0] || theme.getBoolean("CHECKED_INITIALIZATION"));

        // A null theme reverts what was written.
        ColorThemeApplier.applyTheme.call(null);
        assertNull(workbench.get("HYPERLINK_COLOR", null));
        assertNull(editor.get("background", null));
        assertNull(InstanceScope.INSTANCE.getNode("org.eclipse.ui.editors").get("AbstractTextEditor.Color.Background", null));
    }

    @Test
    void e4DarkChoiceAndCancel() throws Exception {
        // Choosing E4 Dark uses level 1 and Eclipse's own dark e4 theme.
        assertTrue(start("Dark: E4 Dark with Eclipse's dark theme")[1][0]);
        assertEquals("E4 Dark", colors.getString("colorTheme"));
        assertEquals(1, colors.getInt("APPLY_THEME_TO"));
        assertEquals("org.eclipse.e4.ui.css.theme.e4_dark", host.themeEngine.getActiveTheme().getId());
        assertEquals(color("hyperlink"), workbench.get("HYPERLINK_COLOR", null));

        // A second first start in the same test, this time cancelled: no restart question, the
        // check is still marked done, and nothing is applied.
        firstStart();
        boolean[][] shown = start(null);
        assertTrue(shown[0][0] && !shown[1][0]);
        assertTrue(theme.getBoolean("CHECKED_INITIALIZATION"));
        assertEquals("", colors.getString("colorTheme"));
        assertFalse(colors.getBoolean("SKIP_APPLY_FIX_TO_NON_DARK"));
        assertEquals(ThemeHost.DEFAULT_E4_THEME, host.themeEngine.getActiveTheme().getId());
        assertNull(workbench.get("HYPERLINK_COLOR", null));
    }

    @Test
    void liClipseDarkOnTheEditorOnlyIsResetOnce() throws Exception {
        // Setup is already checked but LiClipse Dark is chosen at the default level; the first
        // start resets it to Default and sets the skip flag.
        theme.setValue("CHECKED_INITIALIZATION", true);
        colors.setValue("colorTheme", "LiClipse Dark");
        start(null);
        assertEquals("Default", colors.getString("colorTheme"));
        assertTrue(colors.getBoolean("SKIP_APPLY_FIX_TO_NON_DARK"));
        assertNull(editor.get("background", null));

        // With the skip flag now set, the same choice survives the next start and the editor gets
        // its background, while the workbench stays uncolored.
        colors.setValue("colorTheme", "LiClipse Dark");
        start(null);
        assertEquals("LiClipse Dark", colors.getString("colorTheme"));
        assertEquals(color("background"), editor.get("background", null));
        assertNull(workbench.get("HYPERLINK_COLOR", null));
    }

    @Test
    void locatorReadsTheBundleEntry() throws Exception {
        LiClipseThemeResourceLocator locator = new LiClipseThemeResourceLocator();
        assertEquals(ThemePlugin.getDefault().getBundle().getEntry("/icons/expand.gif").toString(),
                locator.resolve("liclipse-theme://icons/expand.gif"));
        assertNull(locator.resolve("platform:/plugin/x/icons/expand.gif"));
        try (InputStream in = locator.getInputStream("liclipse-theme://icons/expand.gif")) {
            // The stream yields exactly the bytes of the bundle's file.
            assertArrayEquals(Files.readAllBytes(ThemePlugin.getBundleInfo().getRelativePath(new Path("/icons/expand.gif")).toPath()),
                    in.readAllBytes());
        }
    }
}
