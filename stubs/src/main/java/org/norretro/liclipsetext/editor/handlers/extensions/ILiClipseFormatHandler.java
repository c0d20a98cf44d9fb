/*
 * Stand-in for the editor framework's ILiClipseFormatHandler (not served by any registry): gives the
 * formatted text of the document in the context.
 */
package org.norretro.liclipsetext.editor.handlers.extensions;

public interface ILiClipseFormatHandler {

    String format(LiClipseActionContext liClipseActionContext) throws Exception;
}
