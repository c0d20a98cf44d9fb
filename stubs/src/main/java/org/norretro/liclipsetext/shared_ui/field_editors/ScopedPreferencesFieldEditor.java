/*
 * Stand-in for the editor framework's ScopedPreferencesFieldEditor (not served by any registry): a
 * button that saves the page's current text field values to the user scope of a qualifier, and a
 * label that shows where that scope is kept. It stores nothing in the page's own store.
 */
package org.norretro.liclipsetext.shared_ui.field_editors;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.preferences.IScopedPreferences;
import org.norretro.liclipsetext.shared_core.preferences.ScopedPreferences;

/**
 * Builds its button and label in doFillIntoGrid, which the constructor reaches through
 * createControl, so both fields are set before any click; a click sends only StringFieldEditor
 * values, keyed by preference name, in one save, and the label then shows success or the error
 * message.
 */
public class ScopedPreferencesFieldEditor extends FieldEditor {

    private final IScopedPreferences scopedPreferences;
    private final ScopedFieldEditorPreferencePage page;
    private Composite composite;
    private Label status;

    public ScopedPreferencesFieldEditor(Composite parent, String qualifier, ScopedFieldEditorPreferencePage page) {
        this.scopedPreferences = ScopedPreferences.get(qualifier);
        this.page = page;
        init(qualifier, "");
        createControl(parent);
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, numColumns, 1));
        composite.setLayout(new GridLayout(1, false));
        Button save = new Button(composite, SWT.PUSH);
        save.setText("Save to user settings");
        save.addListener(SWT.Selection, event -> saveToUserSettings());
        status = new Label(composite, SWT.WRAP);
        status.setText("User settings: " + scopedPreferences.getUserSettingsLocation());
    }

    private void saveToUserSettings() {
        Map<String, Object> values = new HashMap<String, Object>();
        for (FieldEditor field : page.getFields()) {
            if (field instanceof StringFieldEditor) {
                values.put(field.getPreferenceName(), ((StringFieldEditor) field).getStringValue());
            }
        }
        try {
            scopedPreferences.saveToUserSettings(values);
            status.setText("Saved to user settings: " + scopedPreferences.getUserSettingsLocation());
        } catch (IOException e) {
            Log.log(e);
            status.setText("Error saving to user settings: " + e.getMessage());
        }
        composite.layout();
    }

    @Override
    protected void adjustForNumColumns(int numColumns) {
        ((GridData) composite.getLayoutData()).horizontalSpan = numColumns;
    }

    @Override
    public int getNumberOfControls() {
        return 1;
    }

    @Override
    protected void doLoad() {
    }

    @Override
    protected void doLoadDefault() {
    }

    @Override
    protected void doStore() {
    }
}
