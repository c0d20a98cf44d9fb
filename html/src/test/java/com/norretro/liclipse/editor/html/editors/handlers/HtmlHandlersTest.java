/*
 * Tests the HTML error collector and formatter on files in a temporary folder, where each test
 * writes .htmlrc files beside or above the page to switch behaviour. The error test checks that
 * markers carry a line number, a message and a severity, and that the nearest config can turn
 * collection off. The format test checks default indenting, repair with a tab indent, and that
 * formatting can be turned off. Both tests read the page back from disk and pass its text together
 * with the File, so the code under test can find the config from the file's location.
 */
package com.norretro.liclipse.editor.html.editors.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norretro.liclipsetext.editor.handlers.extensions.LiClipseActionContext;

class HtmlHandlersTest {

    private static final String BAD = "<!DOCTYPE html>\n<html><body>\n<p><b>x<i>y</b>z</i></p>\n<div>\n</body></html>\n";

    @TempDir
    Path dir;

    /**
     * Creates any missing parent folders, so names like "sub/page.html" work, and gives back the
     * written file.
     */
    private File write(String name, String contents) throws Exception {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, contents).toFile();
    }

    private String format(File file) throws Exception {
        String contents = Files.readString(file.toPath());
        return new HtmlFormatter().format(new LiClipseActionContext(new Document(contents), null, file, "UTF-8"));
    }

    @Test
    void errorsBecomeMarkersOnTheirLinesUnlessCollectErrorsIsOff() throws Exception {
        File file = write("sub/page.html", BAD);
        List<Map<String, Object>> markers = new HtmlErrorCollector().collectErrors(null, file, BAD);
        // Severity 2 is Eclipse's IMarker.SEVERITY_ERROR, and lineNumber is 1-based, as the first
        // line of BAD holds the doctype.
        assertTrue(markers.stream().anyMatch(m -> m.get("lineNumber").equals(3)
                && m.get("message").toString().contains("“b”") && m.get("severity").equals(2)), markers.toString());
        assertTrue(markers.stream().anyMatch(m -> m.get("lineNumber").equals(5)
                && m.get("message").toString().contains("unclosed")), markers.toString());

        // The nearest .htmlrc, in the file's folder or above it, decides; a broken one is ignored.
        write(".htmlrc", "{\"collect_errors\": false}");
        assertEquals(List.of(), new HtmlErrorCollector().collectErrors(null, file, BAD));
        // The broken sub/.htmlrc is nearer than the root one that turns collection off, yet the
        // full markers come back: a broken nearest file yields the defaults instead of falling
        // through to its parent.
        write("sub/.htmlrc", "{\"collect_errors\": ");
        assertEquals(markers, new HtmlErrorCollector().collectErrors(null, file, BAD));
    }

    @Test
    void formatIndentsRepairsOrLeavesTheTextAlone() throws Exception {
        File file = write("page.html", "<html><body><div><p>Hi</p></div></body></html>");
        // With no .htmlrc the indent is four spaces and the output ends in a newline; replacing
        // \r\n keeps the check independent of the line delimiter.
        assertEquals("<html>\n    <body>\n        <div>\n            <p>Hi</p>\n        </div>\n    </body>\n</html>\n",
                format(file).replace("\r\n", "\n"));

        write(".htmlrc", "{\"indent_string\": \"\\t\", \"fix_html\": true}");
        file = write("page.html", "<p><b>x<i>y</b>z</i>");
        // fix_html adds the doctype, head and body, closes i before b, and reopens i around "z".
        assertEquals("<!DOCTYPE html>\n<html>\n\t<head></head>\n\t<body>\n\t\t<p><b>x<i>y</i></b><i>z</i></p>\n\t</body>\n</html>\n",
                format(file).replace("\r\n", "\n"));

        write(".htmlrc", "{\"enable_code_format\": false, \"fix_html\": true}");
        // Compared raw: with formatting off the text comes back unchanged, so there is no
        // delimiter to normalise.
        assertEquals("<p><b>x<i>y</b>z</i>", format(file));
    }
}
