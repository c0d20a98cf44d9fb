/*
 * Preferences page with two file-path fields, one for the JSHint script and one for the
 * js_beautify script, stored under the keys JSPreferences reads. It also adds a scoped-preferences
 * editor. A blank or nonexistent path makes the handlers fall back to the bundled script.
 */
package com.norretro.liclipse.editor.javascript.preferences;

import com.norretro.liclipse.editor.javascript.Activator;

import org.norretro.liclipsetext.shared_ui.field_editors.ScopedFieldEditorPreferencePage;
import org.norretro.liclipsetext.shared_ui.field_editors.ScopedPreferencesFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class JSPreferencesPage extends ScopedFieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public JSPreferencesPage() {
        super(FLAT);
        setDescription("JavaScript preferences " + "(note: leave location empty for using bundled version)");
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    /**
     * Nothing is taken from the workbench, because the preference store is already set in the
     * constructor.
     */
    @Override
    public void init(IWorkbench workbench) {

    }

    @Override
    protected void createFieldEditors() {
        Composite parent = getFieldEditorParent();
        FieldEditor fieldEditor;
        fieldEditor = new FileFieldEditor(JSPreferences.JSHINT_LOCATION, "jshint.js location", parent);
        addField(fieldEditor);
        fieldEditor = new FileFieldEditor(JSPreferences.BEAUTIFY_JS_LOCATION, "beautify.js location", parent);
        addField(fieldEditor);

        // Uses the same qualifier as JSPreferences.getScopedPreferences, so the page and the
        // readers refer to the same scoped settings.
        addField(new ScopedPreferencesFieldEditor(parent, "org.norretro.liclipsetext.editor.javascript", this));
    }

}
