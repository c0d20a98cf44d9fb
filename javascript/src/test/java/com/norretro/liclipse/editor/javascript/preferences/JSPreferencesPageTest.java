/*
 * Builds the JavaScript preferences page in a real SWT shell and drives it through its widgets
 * rather than through the page's API. Typing into the two text fields and firing "Save to user
 * settings" must write the scoped user settings, which the JSPreferences getters read, without
 * touching the plug-in store. performOk must then copy the values into the store. The finally
 * block disposes the shell, deletes the user settings file and resets both store keys, so later
 * tests start from the defaults.
 */
package com.norretro.liclipse.editor.javascript.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.norretro.liclipse.editor.javascript.Activator;

class JSPreferencesPageTest {

    /**
     * Depth-first walk in child order, so the first Text found is the first one created on the
     * page.
     */
    private static <T> List<T> find(Control control, Class<T> type, List<T> found) {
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

    @Test
    void scopedEditorSavesTheFieldsForTheHandlersAndOkStoresThem() throws Exception {
        new Activator().start(null);
        Shell shell = new Shell(Display.getDefault());
        JSPreferencesPage page = new JSPreferencesPage();
        page.createControl(shell);
        try {
            List<Text> texts = find(shell, Text.class, new ArrayList<Text>());
            // The order follows the page's layout: the JSHint field comes before the beautify one.
            texts.get(0).setText("/user/jshint.js");
            texts.get(1).setText("/user/beautify.js");
            for (Button button : find(shell, Button.class, new ArrayList<Button>())) {
                if (button.getText().equals("Save to user settings")) {
                    // Fires the Selection event straight at the button in place of a real click,
                    // which needs no event loop.
                    button.notifyListeners(SWT.Selection, null);
                }
            }
            // The store is still empty, so the getters below can only have found the paths in the
            // user settings file.
            assertEquals("", Activator.getDefault().getPreferenceStore().getString(JSPreferences.JSHINT_LOCATION));
            assertEquals("/user/jshint.js", JSPreferences.getJsHintLocation(null));
            assertEquals("/user/beautify.js", JSPreferences.getJsBeautifyLocation(null));

            assertTrue(page.performOk());
            assertEquals("/user/beautify.js",
                    Activator.getDefault().getPreferenceStore().getString(JSPreferences.BEAUTIFY_JS_LOCATION));
        } finally {
            shell.dispose();
            // Deleting the user settings file matters because the getters would otherwise still
            // return these paths in later tests.
            JSPreferences.getScopedPreferences().getUserSettingsLocation().delete();
            Activator.getDefault().getPreferenceStore().setToDefault(JSPreferences.BEAUTIFY_JS_LOCATION);
            Activator.getDefault().getPreferenceStore().setToDefault(JSPreferences.JSHINT_LOCATION);
        }
    }
}
