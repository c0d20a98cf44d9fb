/*
 * Stand-in for the editor framework's BaseLiClipseHandler (not served by any registry): the base of
 * the handlers that the editor plugs in by language name.
 */
package org.norretro.liclipsetext.editor.handlers.extensions;

public class BaseLiClipseHandler {

    protected final String language;

    public BaseLiClipseHandler(String language) {
        this.language = language;
    }
}
