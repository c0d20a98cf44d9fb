/*
 * Stand-in for the editor framework's ScopedFieldEditorPreferencePage (not served by any registry): a
 * field editor page that keeps its fields, so that a ScopedPreferencesFieldEditor can save their
 * current values.
 */
package org.norretro.liclipsetext.shared_ui.field_editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;

public abstract class ScopedFieldEditorPreferencePage extends FieldEditorPreferencePage {

    private final List<FieldEditor> fields = new ArrayList<FieldEditor>();

    public ScopedFieldEditorPreferencePage(int style) {
        super(style);
    }

    @Override
    protected void addField(FieldEditor editor) {
        fields.add(editor);
        super.addField(editor);
    }

    public List<FieldEditor> getFields() {
        return fields;
    }
}
