/*
 * Stand-in for the editor framework's LiClipseActionContext (not served by any registry): what an
 * editor action works on.
 */
package org.norretro.liclipsetext.editor.handlers.extensions;

import java.io.File;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;

public class LiClipseActionContext {

    public final IDocument doc;
    public final IEditorInput iEditorInput;
    public final File file;
    public final String encoding;

    public LiClipseActionContext(IDocument doc, IEditorInput iEditorInput, File file, String encoding) {
        this.doc = doc;
        this.iEditorInput = iEditorInput;
        this.file = file;
        this.encoding = encoding;
    }
}
