/*
 * Runs JSHint over a document's text and turns each reported problem into a marker map holding
 * message, severity, line and, where possible, a character range. Options come from the JSHint
 * configuration; without one, no markers are produced. JSHint instances are borrowed from a shared
 * pool keyed by script location and file timestamp, loaded on a miss and returned only when the
 * run did not throw. Problems reach the anonymous handler during check, which fills a local list
 * that is copied into the result afterwards.
 */
package com.norretro.liclipse.editor.javascript.editors.handlers;

import com.norretro.liclipse.editor.javascript.preferences.JSPreferences;
import com.eclipsesource.jshint.JSHint;
import com.eclipsesource.jshint.Problem;
import com.eclipsesource.jshint.ProblemHandler;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norretro.liclipsetext.editor.config.ConfigFile;
import org.norretro.liclipsetext.editor.handlers.extensions.BaseLiClipseHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.ILiClipseErrorCollector;
import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.structure.LowMemoryArrayList;
import org.norretro.liclipsetext.shared_core.structure.Tuple;
import org.norretro.liclipsetext.shared_core.threaded_objects_pool.ThreadedObjectsPool;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorInput;

public class JSErrorCollector extends BaseLiClipseHandler implements ILiClipseErrorCollector {

    public JSErrorCollector() {
        super("javascript");
    }

    /**
     * A pool of loaded JSHint instances shared across calls, keyed the same way as the pool in
     * BeautifyJS.
     */
    private final static ThreadedObjectsPool<JSHint> objectsPool = new ThreadedObjectsPool<>(5);

    @Override
    public List<Map<String, Object>> collectErrors(IEditorInput iEditorInput, File editorFile, final String docContents) {
        LowMemoryArrayList<Map<String, Object>> markers = new LowMemoryArrayList<>();
        try {

            // A null configuration skips checking and leaves the result empty.
            JsonObject configuration = ConfigFile.getJsHintConfigOpts(iEditorInput, editorFile);

            if (configuration != null) {
                String jsHintLocation = JSPreferences.getJsHintLocation(iEditorInput);
                // The default key stands for the bundled script. An existing configured file keys
                // on its path and last-modified time, so an edited file is loaded anew rather than
                // served by a stale instance.
                Object key = "";
                if (jsHintLocation == null || jsHintLocation.trim().length() == 0) {
                    jsHintLocation = "";
                } else if (!new File(jsHintLocation).exists()) {
                    Log.log("JSHint specified file does not exist: " + jsHintLocation);
                    jsHintLocation = "";
                } else {
                    key = new Tuple<String, Long>(jsHintLocation, FileUtils.lastModified(new File(jsHintLocation)));
                }

                // Markers gathered here are still copied into the result if check throws partway,
                // so problems found before the failure are kept.
                List<Map<String, Object>> problemMarkers = new ArrayList<>();

                JSHint inst = objectsPool.getObject(key);
                try {
                    // On a pool miss a new instance is loaded from the location; an IOException
                    // leaves inst null, so no check runs and the result stays empty.
                    if (inst == null) {
                        inst = new JSHint();
                        try {
                            inst.load(jsHintLocation);
                        } catch (IOException exception) {
                            Log.log("Failed to intialize JSHint", exception);
                            inst = null;
                        }
                    }

                    // A one-element holder lets the anonymous handler build the document lazily,
                    // once, on the first problem, so files with no problems never build it.
                    IDocument[] docReference = new IDocument[1];
                    if (inst != null) {
                        // The returned `indent` is used below to turn the reported column into a
                        // character offset on lines that contain tabs.
                        final int indent = inst.configure(configuration);
                        inst.check(docContents, new ProblemHandler() {

                            /**
                             * Called for each problem found during check.
                             *
                             * @param problem
                             *            The problem found.
                             */
                            @Override
                            public void handleProblem(Problem problem) {
                                IDocument document = docReference[0];
                                if (document == null) {
                                    document = docReference[0] = new Document(docContents);
                                }
                                Map<String, Object> map = new HashMap<>();
                                map.put("message", problem.getMessage());
                                map.put("severity", 2);
                                map.put("lineNumber", problem.getLine());
                                int character = problem.getCharacter();
                                // Columns at or below zero, and empty lines, get no character
                                // range, so the marker carries only its line; the minus one maps
                                // JSHint's 1-based lines to IDocument's 0-based ones.
                                if (character > 0) {
                                    try {
                                        IRegion lineInformation = document.getLineInformation(problem.getLine() - 1);
                                        if (lineInformation.getLength() > 0) {
                                            int charEnd = (lineInformation.getOffset() + lineInformation.getLength());
                                            String currLine = document.get(lineInformation.getOffset(), lineInformation.getLength());
                                            // The bound is recomputed on each pass, so it shrinks
                                            // as tabs reduce character.
                                            for (int i = 0; i < Math.min(character, currLine.length()); i++) {
                                                char c = currLine.charAt(i);
                                                if (c == '\t') {
                                                    // Each tab before the column counts as `indent`
                                                    // columns but is only one character. Example: with
                                                    // indent 4, "\tfoo" reports 'f' at column 5, and 5 -
                                                    // 3 = 2 gives offset 1.
                                                    character -= (indent - 1);
                                                }
                                            }
                                            // Converts the 1-based column to an offset while
                                            // charEnd stays at the line end. Example: a line at
                                            // offset 10 with length 5 ends at 15, and column 3
                                            // gives charStart 12.
                                            int charStart = lineInformation.getOffset() + character - 1;
                                            // A column beyond the line end moves charEnd back to
                                            // the line start.
                                            if (charStart > charEnd) {
                                                charEnd = lineInformation.getOffset();
                                            }
                                            // A column just past the last character, such as
                                            // column 6 on that five-character line, gives
                                            // charStart 15, equal to charEnd; stepping back one
                                            // marks the last character.
                                            if (charStart == charEnd) {
                                                charStart -= 1;
                                            }
                                            map.put("charStart", charStart);
                                            map.put("charEnd", charEnd);
                                        }
                                    } catch (Exception e) {
                                        // A failed line lookup drops only the range; the marker is
                                        // still added.
                                        Log.log(e);
                                    }
                                }

                                // Every problem is reported with severity 2 and marked transient.
                                map.put("transient", true);
                                problemMarkers.add(map);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.log("Error collecting JS errors at: " + editorFile, e);
                    // Keeps an instance whose run threw out of the pool.
                    inst = null;
                } finally {
                    if (inst != null) {
                        objectsPool.putObject(key, inst);
                    }
                }
                markers.addAll(problemMarkers);
            }
        } catch (Exception e) {
            // Failures before checking, such as reading the configuration, are logged and yield an
            // empty list.
            Log.log(e);
        }
        return markers;
    }

}
