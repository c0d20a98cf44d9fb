/*
 * Tests the JavaScript formatter and error collector, which read .jsbeautifyrc and .jshintrc from
 * the file's folder and take the script locations from the plug-in's preference store. Each test
 * writes files into a temporary folder and passes the document, file and encoding to the handler.
 * The last test points the store at copies of the scripts and then deletes them to check that the
 * bundled ones take over. After each test both locations are reset to "".
 */
package com.norretro.liclipse.editor.javascript.editors.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norretro.liclipsetext.editor.handlers.extensions.LiClipseActionContext;

import com.norretro.liclipse.editor.javascript.Activator;
import com.norretro.liclipse.editor.javascript.preferences.JSPreferences;

class JSHandlersTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startPlugin() throws Exception {
        // Starts the plug-in once so that getDefault() is not null when the tests and handlers
        // reach the preference store.
        new Activator().start(null);
    }

    @AfterEach
    void bundledScripts() {
        // Resets to "", the value the other tests expect for the bundled scripts, so a custom path
        // set in one test does not leak into the next.
        Activator.getDefault().getPreferenceStore().setValue(JSPreferences.JSHINT_LOCATION, "");
        Activator.getDefault().getPreferenceStore().setValue(JSPreferences.BEAUTIFY_JS_LOCATION, "");
    }

    private File write(String name, String contents) throws Exception {
        return Files.writeString(dir.resolve(name), contents).toFile();
    }

    private String format(File file) throws Exception {
        Document doc = new Document(Files.readString(file.toPath()));
        return new JSFormatter().format(new LiClipseActionContext(doc, null, file, "UTF-8"));
    }

    /** Each marker as "line charStart-charEnd message" (no range: "line message"). */
    private List<String> errors(File file) throws Exception {
        List<String> found = new ArrayList<String>();
        for (Map<String, Object> m : new JSErrorCollector().collectErrors(null, file, Files.readString(file.toPath()))) {
            // A marker without charStart is printed as "line message", so a missing range is
            // visible in the expected strings.
            found.add(m.get("lineNumber") + (m.containsKey("charStart") ? " " + m.get("charStart") + "-" + m.get("charEnd") : "")
                    + " " + m.get("message"));
        }
        return found;
    }

    @Test
    void formatFollowsJsBeautifyRc() throws Exception {
        File file = write("f.js", "function f(a){if(a){return 1;}}");
        assertEquals("function f(a) {\n    if (a) {\n        return 1;\n    }\n}", format(file));
        // The rc file is written next to f.js after the first check, so the same file is
        // reformatted with a two-space indent.
        write(".jsbeautifyrc", "{\"indent_size\": 2}");
        assertEquals("function f(a) {\n  if (a) {\n    return 1;\n  }\n}", format(file));
    }

    @Test
    void errorsAreMarkedOnTheirLinesWithTabAwareOffsets() throws Exception {
        write(".jshintrc", "{\"undef\": true}");
        File file = write("e.js", "function f(a) {\n\tvar x = a\n\treturn y + x;\n}\n");
        assertEquals(List.of("2 25-26 Missing semicolon.", "3 35-41 'y' is not defined."), errors(file));
    }

    @Test
    void customScriptsAreKeyedByPathAndTimeAndFallBackWhenMissing() throws Exception {
        // A stand-in checker that reports: "\tfoo" at column 5 (indent 4: offset 1), a column on an
        // empty line (no range), and the column just past the line's end (the last character).
        String checker = "var JSHINT = function () { JSHINT.errors = [{line: 1, character: 5, reason: '%s'},"
                + " {line: 2, character: 3, reason: 'empty'}, {line: 3, character: 3, reason: 'end'}, null]; };";
        File custom = write("jshint-copy.js", String.format(checker, "v1"));
        File file = write("c.js", "\tfoo\n\nab\n");
        Activator.getDefault().getPreferenceStore().setValue(JSPreferences.JSHINT_LOCATION, custom.getPath());
        // The trailing null in the checker's error array yields no marker, so three entries are
        // expected.
        assertEquals(List.of("1 1-4 v1", "2 empty", "3 7-8 end"), errors(file));

        Files.writeString(custom.toPath(), String.format(checker, "v2"));
        // Rewriting alone may keep the same modification time on coarse file-system clocks; moving
        // it forward two seconds changes the path-and-time key, so "v2" is loaded rather than the
        // cached "v1".
        custom.setLastModified(custom.lastModified() + 2000);
        assertEquals("1 1-4 v2", errors(file).get(0));

        custom.delete();
        assertEquals("1 1-4 Expected an assignment or function call and instead saw an expression.", errors(file).get(0));

        File beautify = write("beautify-copy.js", "global.js_beautify = function (text) { return 'copy:' + text; };");
        Activator.getDefault().getPreferenceStore().setValue(JSPreferences.BEAUTIFY_JS_LOCATION, beautify.getPath());
        File file2 = write("d.js", "a ( b )");
        assertEquals("copy:a ( b )", format(file2));
        beautify.delete();
        // The copy is deleted, so the bundled beautifier formats "a ( b )" as "a(b)".
        assertEquals("a(b)", format(file2));
    }
}
