/*
 * Stand-in for the JSHint wrapper (not served by any registry): runs jshint.js on Rhino. The bundled
 * script is dist/jshint.js of the jshint webjar, copied here at build time.
 */
package com.eclipsesource.jshint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

import com.eclipsesource.json.JsonObject;

public class JSHint {

    private Scriptable scope;
    private Function jshint;
    private JsonObject configuration = new JsonObject();

    /** Loads the script at that path, or the bundled one for "". */
    public void load(String location) throws IOException {
        InputStream in = location.isEmpty() ? JSHint.class.getResourceAsStream("jshint.js")
                : new FileInputStream(location);
        if (in == null) {
            throw new IOException("Bundled jshint.js not found");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8); Context cx = Context.enter()) {
            // The script is too large for Rhino's class compiler.
            cx.setOptimizationLevel(-1);
            scope = cx.initStandardObjects();
            cx.evaluateReader(scope, reader, location.isEmpty() ? "jshint.js" : location, 1, null);
            Object function = ScriptableObject.getProperty(scope, "JSHINT");
            if (!(function instanceof Function)) {
                throw new IOException("No JSHINT function in " + location);
            }
            jshint = (Function) function;
        }
    }

    /** Keeps the options for the next checks and gives back their indent width (4 when unset). */
    public int configure(JsonObject configuration) {
        this.configuration = configuration;
        return configuration.getInt("indent", 4);
    }

    public void check(String source, ProblemHandler handler) throws Exception {
        try (Context cx = Context.enter()) {
            cx.setOptimizationLevel(-1);
            Object options = new JsonParser(cx, scope).parseValue(configuration.toString());
            jshint.call(cx, scope, scope, new Object[] { source, options });
            Scriptable errors = (Scriptable) ScriptableObject.getProperty(jshint, "errors");
            for (Object id : errors.getIds()) {
                Object error = errors.get((Integer) id, errors);
                if (error instanceof Scriptable) {
                    Scriptable problem = (Scriptable) error;
                    handler.handleProblem(new Problem(toInt(problem, "line"), toInt(problem, "character"),
                            Context.toString(ScriptableObject.getProperty(problem, "reason"))));
                }
            }
        }
    }

    private static int toInt(Scriptable object, String name) {
        Object value = ScriptableObject.getProperty(object, name);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
