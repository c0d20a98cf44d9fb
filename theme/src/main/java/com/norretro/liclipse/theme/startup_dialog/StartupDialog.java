package com.norretro.liclipse.theme.startup_dialog;

import com.norretro.liclipse.theme.ThemePlugin;

import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The first-run dialog: the user picks the look of the IDE. On OK the fields tell the choice, and
 * the e4 theme that goes with it is set through the theme engine.
 */
public class StartupDialog extends Dialog {

    private static final String BASE_THEME = "com.norretro.liclipse.theme.basetheme";
    private static final String E4_DARK_THEME = "org.eclipse.e4.ui.css.theme.e4_dark";

    /** LiClipse Dark for the whole IDE, on the LiClipse base e4 theme. */
    public boolean setupDark;

    /** E4 Dark colors, on Eclipse's dark e4 theme. */
    public boolean setupDarkE4;

    /** Whether the choice changed the e4 theme (a restart may be needed). */
    public boolean changedTheme;

    private Button darkButton;
    private Button darkE4Button;

    public StartupDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Initial setup");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.NONE).setText("Choose the look of the IDE:");
        darkButton = new Button(area, SWT.RADIO);
        darkButton.setText("Dark: LiClipse Dark for the whole IDE");
        darkE4Button = new Button(area, SWT.RADIO);
        darkE4Button.setText("Dark: E4 Dark with Eclipse's dark theme");
        Button keepButton = new Button(area, SWT.RADIO);
        keepButton.setText("Keep the current look");
        keepButton.setSelection(true);
        return area;
    }

    @Override
    protected void okPressed() {
        setupDark = darkButton.getSelection();
        setupDarkE4 = darkE4Button.getSelection();
        if (setupDark || setupDarkE4) {
            String themeId = setupDark ? BASE_THEME : E4_DARK_THEME;
            IThemeEngine engine = ThemePlugin.getDefault().getThemeEngine();
            ITheme activeTheme = engine.getActiveTheme();
            changedTheme = activeTheme == null || !themeId.equals(activeTheme.getId());
            if (changedTheme) {
                engine.setTheme(themeId, true);
            }
        }
        super.okPressed();
    }

}
