/*
 * Copies theme colors into other plugins' instance-scope preference nodes, or removes those keys
 * when revert is set. apply builds an Applier per plugin node and maps each preference key to a
 * theme key. The debug console, content assist, search, EGit, Mylyn, linked-editing and PyDev
 * console colors are written only when APPLY_THEME_TO is 2 or 3. The workbench hyperlink,
 * information foreground and compare colors are written for any value.
 */
package com.norretro.liclipse.theme;

import com.github.eclipsecolortheme.Activator;
import com.github.eclipsecolortheme.ColorTheme;
import com.github.eclipsecolortheme.ColorThemeSetting;

import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;

@SuppressWarnings("restriction")
public class ApplyGeneral {

    /**
     * Binds one plugin's preference node, the theme and the revert flag, so each apply call only
     * needs the pair of keys.
     */
    private static class Applier {
        private IEclipsePreferences node;

        private boolean revert;

        private ColorTheme currentTheme;

        public Applier(String plugin, ColorTheme currentTheme, boolean revert) {
            // The node is looked up once here; all later puts and removes go to it.
            node = InstanceScope.INSTANCE.getNode(plugin);
            this.currentTheme = currentTheme;
            this.revert = revert;
        }

        /**
         * In revert mode the key is removed from the instance node and the theme is never read, so
         * revert works even with a null theme. Otherwise the theme's color is stored as an RGB
         * string. A theme key that is missing or has no color leaves the preference unchanged
         * rather than clearing it.
         */
        public void apply(final String nodeKey, final String themeKey) {
            if (revert) {
                node.remove(nodeKey);

            } else {
                Map<String, ColorThemeSetting> entries = currentTheme.getEntries();
                ColorThemeSetting colorThemeSetting = entries.get(themeKey);
                if (colorThemeSetting != null) {
                    if (colorThemeSetting.getColor() != null) {
                        node.put(nodeKey, colorThemeSetting.getColor().asRGB());
                    }
                }
            }
        }
    }

    public static void apply(final ColorTheme currentTheme, final boolean revert) {
        IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
        // Uses the same 2-or-3 test as ApplyCss.apply, so the IDE-wide preference colors and the
        // CSS styling are switched on by the same values.
        int applyTo = preferenceStore.getInt("APPLY_THEME_TO");
        boolean applyToWholeIDE = true;

        if (applyTo != 2 && applyTo != 3) {
            // Only the workbench hyperlink and compare colors are applied in this case
            applyToWholeIDE = false;
        }

        if (applyToWholeIDE) {
            {
                // Console colors for the three standard streams and the console background, plus
                // the changed-value highlight, which reuses the search match color.
                Applier applier = new Applier("org.eclipse.debug.ui", currentTheme, revert);
                applier.apply("org.eclipse.debug.ui.errorColor", "stderr");
                applier.apply("org.eclipse.debug.ui.consoleBackground", "background");
                applier.apply("org.eclipse.debug.ui.outColor", "stdout");
                applier.apply("org.eclipse.debug.ui.inColor", "stdin");
                applier.apply("org.eclipse.debug.ui.PREF_CHANGED_VALUE_BACKGROUND", "searchViewMatchHighlight");
            }
        }

        {
            // Written whatever the preference value. HYPERLINK_COLOR and LINK_COLOR both take the
            // single hyperlink theme entry.
            Applier applier = new Applier("org.eclipse.ui.workbench", currentTheme, revert);
            applier.apply("ACTIVE_HYPERLINK_COLOR", "activeHyperlink");
            applier.apply("HYPERLINK_COLOR", "hyperlink");
            applier.apply("LINK_COLOR", "hyperlink");
            applier.apply("INFORMATION_FOREGROUND", "foreground");
            applier.apply("OUTGOING_COLOR", "compareOutgoing");
            applier.apply("INCOMING_COLOR", "compareIncoming");
            applier.apply("CONFLICTING_COLOR", "compareConflicting");
            applier.apply("RESOLVED_COLOR", "compareResolved");
        }

        if (applyToWholeIDE) {
            Applier applier;
            // A second Applier on the same workbench node. It carries the content assist, search
            // highlight, EGit and Mylyn colors; most Mylyn task colors take the plain foreground,
            // and the category gradient ends take the background.
            applier = new Applier("org.eclipse.ui.workbench", currentTheme, revert);
            applier.apply("CONTENT_ASSIST_BACKGROUND_COLOR", "background");
            applier.apply("CONTENT_ASSIST_FOREGROUND_COLOR", "foreground");

            applier.apply("org.eclipse.search.ui.match.highlight", "searchViewMatchHighlight");

            applier.apply("org.eclipse.egit.ui.UncommittedChangeForegroundColor", "vcsUncommitedForeground");
            applier.apply("org.eclipse.egit.ui.UncommittedChangeBackgroundColor", "vcsUncommitedBackground");
            applier.apply("org.eclipse.egit.ui.DiffHunkForegroundColor", "vcsDiffHunkForeground");
            applier.apply("org.eclipse.egit.ui.DiffHunkBackgroundColor", "vcsDiffHunkBackground");
            applier.apply("org.eclipse.egit.ui.DiffAddForegroundColor", "vcsDiffAddForeground");
            applier.apply("org.eclipse.egit.ui.DiffAddBackgroundColor", "vcsDiffAddBackground");
            applier.apply("org.eclipse.egit.ui.DiffRemoveForegroundColor", "vcsDiffRemoveForeground");
            applier.apply("org.eclipse.egit.ui.DiffRemoveBackgroundColor", "vcsDiffRemoveBackground");
            applier.apply("org.eclipse.egit.ui.DiffHeadlineForegroundColor", "vcsDiffHeadlineForeground");
            applier.apply("org.eclipse.egit.ui.DiffHeadlineBackgroundColor", "vcsDiffHeadlineBackground");
            applier.apply("org.eclipse.egit.ui.IgnoredResourceForegroundColor", "vcsResourceIgnoredForeground");
            applier.apply("org.eclipse.egit.ui.IgnoredResourceBackgroundColor", "vcsResourceIgnoredBackground");

            // Colors for Mylyn
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.foreground.today.scheduled", "foreground");
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.foreground.past.due", "foreground");
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.foreground.past.scheduled", "foreground");
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.foreground.today.completed", "foreground");
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.foreground.thisweek.scheduled", "foreground");
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.foreground.overdue.for.others", "foreground");
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.incoming.background", "foreground");
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.foreground.task.active", "foreground");
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.foreground.completed", "foreground");

            applier.apply("org.eclipse.mylyn.tasks.ui.colors.category.gradient.end", "background");
            applier.apply("org.eclipse.mylyn.tasks.ui.colors.category.gradient.start", "background");
        }

        if (applyToWholeIDE) {
            // Basically linking
            Applier applier;
            // Linked-editing colors: focus reuses the search match highlight, the slave and target
            // positions share occurrenceIndication, and exit uses the keyword color.
            applier = new Applier("org.eclipse.ui.editors", currentTheme, revert);
            applier.apply("linked.focus.color", "searchViewMatchHighlight");
            applier.apply("linked.slave.color", "occurrenceIndication");
            applier.apply("linked.target.color", "occurrenceIndication");
            applier.apply("linked.exit.color", "keyword");

        }

        if (applyToWholeIDE) {

            Applier applier;
            // The same five console keys are written to both PyDev nodes, so the debug console and
            // the interactive console get identical colors.
            applier = new Applier("org.python.pydev.debug", currentTheme, revert);
            applier.apply("pydevconsole_syserr_color", "stderr");
            applier.apply("pydevconsole_background_color", "background");
            applier.apply("pydevdebugconsole_background_color", "background");
            applier.apply("pydevconsole_sysout_color", "stdout");
            applier.apply("pydevconsole_sysin_color", "stdin");

            applier = new Applier("org.python.pydev.shared_interactive_console", currentTheme, revert);
            applier.apply("pydevconsole_syserr_color", "stderr");
            applier.apply("pydevconsole_background_color", "background");
            applier.apply("pydevdebugconsole_background_color", "background");
            applier.apply("pydevconsole_sysout_color", "stdout");
            applier.apply("pydevconsole_sysin_color", "stdin");
        }

    }
}
