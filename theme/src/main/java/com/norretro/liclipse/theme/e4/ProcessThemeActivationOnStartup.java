/*
 * Runs the one-time theme setup on the first theme-changed event that carries a theme, then
 * unsubscribes. On the first run it shows a startup dialog, and the user's choices decide which
 * color-theme preferences get written. It registers a resource locator with the theme engine. It
 * installs a global ColorThemeApplier.applyTheme hook that applies CSS, then the color theme at
 * the scope set by APPLY_THEME_TO, then notifies onThemeChanged listeners. If the dialog reported
 * a theme change, it asks on the UI thread whether to restart.
 */
package com.norretro.liclipse.theme.e4;

import com.norretro.liclipse.theme.ApplyCss;
import com.norretro.liclipse.theme.ApplyGeneral;
import com.norretro.liclipse.theme.ThemePlugin;
import com.norretro.liclipse.theme.startup_dialog.StartupDialog;
import com.github.eclipsecolortheme.Activator;
import com.github.eclipsecolortheme.ColorTheme;
import com.github.eclipsecolortheme.ColorThemeApplier;

import jakarta.inject.Inject;

import org.norretro.liclipsetext.shared_core.callbacks.CallbackWithListeners;
import org.norretro.liclipsetext.shared_ui.utils.RunInUiThread;
import org.norretro.liclipsetext.shared_ui.utils.UIUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class ProcessThemeActivationOnStartup {

    /**
     * Preference key in the color-theme store. Once true, the editor-only reset from "LiClipse
     * Dark" to "Default" is skipped; both dark setups set it.
     */
    private static final String SKIP_APPLY_FIX_TO_NON_DARK = "SKIP_APPLY_FIX_TO_NON_DARK";

    @Inject
    IEventBroker eventBroker;

    /**
     * Static, so the once-only guard holds across instances for the whole JVM.
     */
    private static boolean applied = false;

    @Execute
    void addAddon(MApplication application) {
        // Relies on the injected eventBroker and on themeChangeHandler, a field whose initializer
        // has already run by the time this executes.
        eventBroker.subscribe("org/eclipse/e4/ui/css/swt/theme/ThemeManager/themeChanged", themeChangeHandler);
    }

    /**
     * Shared listeners, notified only through the applyTheme hook installed below, after CSS and
     * colors are applied; the theme passed may be null.
     */
    public static CallbackWithListeners<ColorTheme> onThemeChanged = new CallbackWithListeners<ColorTheme>();

    protected void handleThemeChange(Event event) {
        // Events without a theme return before the flag is set, so the subscription stays active
        // and a later event can still run the setup.
        ITheme theme = (ITheme) event.getProperty("theme");
        if (theme == null) {
            return;
        }
        if (applied) {
            // Only handled once.
            return;
        }

        // Marked done and unsubscribed before the dialog or any theme work, so every later event
        // stops at the check above.
        applied = true;
        eventBroker.unsubscribe(themeChangeHandler);

        boolean setupDark = false;
        boolean setupDarkE4 = false;
        boolean changedTheme = false;
        ThemePlugin themePlugin = ThemePlugin.getDefault();
        IPreferenceStore preferenceStore = themePlugin.getPreferenceStore();
        // Written true before the dialog opens, so the dialog shows only once even if cancelled; a
        // cancel leaves all three choices false.
        boolean checkedInitialization = preferenceStore.getBoolean("CHECKED_INITIALIZATION");
        if (!checkedInitialization) {
            preferenceStore.setValue("CHECKED_INITIALIZATION", true);
            //Our first time here

            StartupDialog dialog = new StartupDialog(UIUtils.getActiveShell());
            if (dialog.open() == MessageDialog.OK) {
                setupDark = dialog.setupDark;
                setupDarkE4 = dialog.setupDarkE4;
                changedTheme = dialog.changedTheme;
            }
        }
        IThemeEngine engine = themePlugin.getThemeEngine();
        engine.registerResourceLocator(new LiClipseThemeResourceLocator(), new String[] {});


        // Given a theme, APPLY_THEME_TO 0 styles only the editor scope, and any other value also
        // applies the general settings and the global scope. Given null, the general settings are
        // reverted and null is passed on to both scopes.
        ColorThemeApplier.ICallback<ColorTheme> applyDefault = new ColorThemeApplier.ICallback<ColorTheme>() {
            @Override
            public void call(ColorTheme currentTheme) {
                if (currentTheme != null) {
                    IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
                    int applyTo = preferenceStore.getInt("APPLY_THEME_TO");
                    if (applyTo == 0) {
                        //LiClipse editor only
                        ColorThemeApplier.applyThemeInternal(currentTheme, "com.norretro.liclipse.editor");
                    } else {
                        boolean revert = false;
                        ApplyGeneral.apply(currentTheme, revert);
                        ColorThemeApplier.applyThemeInternal(currentTheme);
                        ColorThemeApplier.applyThemeInternal(currentTheme, "com.norretro.liclipse.editor");
                    }
                } else {
                    boolean revert = true;
                    ApplyGeneral.apply(currentTheme, revert);
                    ColorThemeApplier.applyThemeInternal(currentTheme);
                    ColorThemeApplier.applyThemeInternal(currentTheme, "com.norretro.liclipse.editor");
                }
            }

        };

        // CSS is applied only when ThemePlugin reports E4 IDE styling as enabled.
        final ColorThemeApplier.ICallback<ColorTheme> applyCss = new ColorThemeApplier.ICallback<ColorTheme>() {
            @Override
            public void call(ColorTheme currentTheme) {
                if (ThemePlugin.getStyleE4Ide()) {
                    ApplyCss.apply(currentTheme);
                }
            }
        };

        // Replaces the global hook, so later theme applications run CSS first, then colors, then
        // the listeners.
        ColorThemeApplier.applyTheme = new ColorThemeApplier.ICallback<ColorTheme>() {

            @Override
            public void call(ColorTheme currentTheme) {
                applyCss.call(currentTheme);
                applyDefault.call(currentTheme);

                onThemeChanged.call(currentTheme);
            }
        };

        IPreferenceStore colorThemePreferenceStore = Activator.getDefault().getPreferenceStore();

        // setupDark wins if both flags are set. LiClipse Dark writes APPLY_THEME_TO 2 and E4 Dark
        // writes 1; either way the current theme is read after colorTheme is written and goes
        // through the full hook.
        if (setupDark) {
            colorThemePreferenceStore.setValue("colorTheme", "LiClipse Dark");
            colorThemePreferenceStore.setValue(ProcessThemeActivationOnStartup.SKIP_APPLY_FIX_TO_NON_DARK, true);
            colorThemePreferenceStore.setValue("APPLY_THEME_TO", 2);
            ColorTheme currentTheme = Activator.getDefault().getCurrentTheme();
            ColorThemeApplier.applyTheme.call(currentTheme);

        } else if (setupDarkE4) {
            colorThemePreferenceStore.setValue("colorTheme", "E4 Dark");
            colorThemePreferenceStore.setValue(ProcessThemeActivationOnStartup.SKIP_APPLY_FIX_TO_NON_DARK, true);
            colorThemePreferenceStore.setValue("APPLY_THEME_TO", 1);
            ColorTheme currentTheme = Activator.getDefault().getCurrentTheme();
            ColorThemeApplier.applyTheme.call(currentTheme);

        } else {
            //Reset LiClipse Dark to Default once when it's applied only to the editor
            int applyTo = colorThemePreferenceStore.getInt("APPLY_THEME_TO");
            // One-time migration. For example, with APPLY_THEME_TO 0, colorTheme "LiClipse Dark"
            // and the skip flag unset, colorTheme becomes "Default" and the flag is set so this
            // never repeats.
            if (applyTo == 0) {
                //only for LiClipse text
                if (!colorThemePreferenceStore.getBoolean(SKIP_APPLY_FIX_TO_NON_DARK)) {
                    if ("LiClipse Dark".equals(colorThemePreferenceStore.getString("colorTheme"))) {
                        colorThemePreferenceStore.setValue(SKIP_APPLY_FIX_TO_NON_DARK, true);
                        colorThemePreferenceStore.setValue("colorTheme", "Default");
                    }
                }
            }

            // Bypasses the hook, so listeners are not notified. CSS is applied only for the base
            // theme id, and a null theme is skipped rather than reverted.
            ColorTheme currentTheme = Activator.getDefault().getCurrentTheme();
            if (currentTheme != null) {
                if ("com.norretro.liclipse.theme.basetheme".equals(theme.getId())) {
                    applyCss.call(currentTheme);
                }
                applyDefault.call(currentTheme);
            }
        }

        // changedTheme can only be true when the first-run dialog returned OK.
        if (changedTheme) {
            // Ask the user about the restart when the UI thread is available.
            RunInUiThread.async(new Runnable() {

                @Override
                public void run() {
                    // Restarts only if the user answers yes; otherwise nothing more is done.
                    if (MessageDialog.openQuestion(
                            UIUtils.getActiveShell(), "Restart?",
                            "As the theme was changed during the initial setup,\n"
                                    + "a restart may be required to properly apply required changes.\n\n"
                                    + "Restart now?")) {
                        PlatformUI.getWorkbench().restart();
                    }
                }
            });
        }
    }

    /**
     * Kept in a field so that the same instance passed to subscribe can later be passed to
     * unsubscribe.
     */
    EventHandler themeChangeHandler = new EventHandler() {

        @Override
        public void handleEvent(Event event) {
            handleThemeChange(event);
        }
    };
}
