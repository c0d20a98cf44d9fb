/*
 * Stand-in for the editor framework's ILiClipseErrorCollector (not served by any registry): gives
 * the markers of a document, each a map with message, severity and lineNumber (and optionally
 * charStart and charEnd).
 */
package org.norretro.liclipsetext.editor.handlers.extensions;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IEditorInput;

public interface ILiClipseErrorCollector {

    List<Map<String, Object>> collectErrors(IEditorInput iEditorInput, File file, String docContents);
}
