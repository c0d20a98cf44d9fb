/*
 * Formatting handler for the javascript editor that passes the editor input, file and full
 * document text to BeautifyJS.format and returns its result, which is the original text whenever
 * beautification cannot run.
 */
package com.norretro.liclipse.editor.javascript.editors.handlers;

import org.norretro.liclipsetext.editor.handlers.extensions.BaseLiClipseHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.ILiClipseFormatHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.LiClipseActionContext;

public class JSFormatter extends BaseLiClipseHandler implements ILiClipseFormatHandler {

    public JSFormatter() {
        super("javascript");
    }

    @Override
    public String format(LiClipseActionContext context) throws Exception {
        return BeautifyJS.format(context.iEditorInput, context.file, context.doc.get());
    }

}
