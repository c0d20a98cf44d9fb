/*
 * Formats JavaScript text by running a js_beautify script inside a Java script engine. Each
 * instance owns one engine and one context, and the script is loaded into them once, either from a
 * file the user set or from a bundled resource. format reads the beautify options and borrows a
 * matching instance from a shared pool, creating one on a miss. It then converts the options to a
 * script object, calls js_beautify and puts the instance back in the pool. When the options are
 * absent or any step fails, the input text is returned unchanged.
 */
package com.norretro.liclipse.editor.javascript.editors.handlers;

import com.norretro.liclipse.editor.javascript.epl.GetScriptEngine;
import com.norretro.liclipse.editor.javascript.preferences.JSPreferences;
import com.eclipsesource.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.norretro.liclipsetext.editor.config.ConfigFile;
import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.structure.Tuple;
import org.norretro.liclipsetext.shared_core.threaded_objects_pool.ThreadedObjectsPool;
import org.eclipse.ui.IEditorInput;

/**
 * To beautify javascript using js_beautify.
 */
public class BeautifyJS extends ThreadLocal<BeautifyJS> {

    // A simple script context to hold our bindings, which will be
    // passed when calling eval(...).
    private SimpleScriptContext context;
    /**
     * The engine-scope bindings of context; script globals such as global and opts are read back
     * from here after evaluation.
     */
    private Bindings engineScope;
    private ScriptEngine engine;

    /**
     * Loads the script eagerly, so a constructed instance is ready to format; any load failure
     * surfaces as a RuntimeException.
     */
    private BeautifyJS(String jsBeautifyLocation) {
        load(jsBeautifyLocation);
    }

    /**
     * Creates the context with fresh engine bindings, so each instance keeps its own script
     * globals, then evaluates the script into it; the early return keeps a second call from
     * loading again.
     */
    private void load(String jsBeautifyLocation) {
        if (context != null) {
            return;
        }
        context = new SimpleScriptContext();

        engine = GetScriptEngine.get();
        context.setBindings(engine.createBindings(), ScriptContext.ENGINE_SCOPE);
        engineScope = context.getBindings(ScriptContext.ENGINE_SCOPE);

        // reader is simply a Reader that can read js_beautify
        BufferedReader reader = null;
        try {
            reader = this.getReader(jsBeautifyLocation);
            // init global
            engine.eval("global={};", context);
            // Runs after global={} so the script can attach js_beautify to global, which is where
            // format looks it up.
            engine.eval(reader, context);
        } catch (Exception e) {
            // Any read or evaluation failure aborts construction; format catches it and falls back
            // to the unformatted text.
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // A close failure is only logged, since the script has already been evaluated
                    // by this point.
                    Log.log(e);
                }
            }
        }
    }

    private BufferedReader getReader(String jsBeautifyLocation)
            throws UnsupportedEncodingException, FileNotFoundException {
        BufferedReader reader;
        // Uses the bundled resource when the path is null, blank or names no existing file; both
        // sources are read as UTF-8.
        if (jsBeautifyLocation == null || jsBeautifyLocation.trim().length() <= 0
                || !new File(jsBeautifyLocation).exists()) {
            //User did not specify location or it does not exist, use embedded one
            ClassLoader classLoader = BeautifyJS.class.getClassLoader();
            String name = "com/beautify.js";
            InputStream inputStream = classLoader.getResourceAsStream(name);
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

        } else {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(jsBeautifyLocation)), "UTF-8"));
        }
        return reader;
    }

    /**
     * Evaluates the JSON text as an assignment, which works because a JSON object is also a
     * JavaScript object literal, then reads the resulting opts value from the bindings. For
     * example, {"indent_size":4} runs as opts={"indent_size":4}. Each call overwrites the previous
     * opts.
     */
    private Object toJsOpts(JsonObject configuration) {
        if (configuration == null) {
            throw new NullPointerException("configuration is null");
        }
        String optionsString = configuration.toString();
        try {
            engine.eval("opts=" + optionsString, context);
        } catch (ScriptException e) {
            throw new RuntimeException(e);
        }
        return engineScope.get("opts");
    }

    /**
     * A shared pool of loaded instances, keyed by script location as described in format.
     */
    private final static ThreadedObjectsPool<BeautifyJS> objectsPool = new ThreadedObjectsPool<>(2);

    public static String format(IEditorInput iEditorInput, File editorFile, String text) {
        JsonObject opts = ConfigFile.getJsBeautifyConfigOpts(iEditorInput, editorFile);
        if (opts != null) {
            String jsBeautifyLocation = JSPreferences.getJsBeautifyLocation(iEditorInput);
            // The default key stands for the bundled script. An existing configured file keys on
            // its path plus its last-modified time, so editing the file gives a new key and a
            // freshly loaded instance instead of a stale one.
            Object key = "";
            if (jsBeautifyLocation == null || jsBeautifyLocation.trim().length() == 0) {
                jsBeautifyLocation = "";
            } else if (!new File(jsBeautifyLocation).exists()) {
                Log.log("JSHint specified file does not exist: " + jsBeautifyLocation);
                jsBeautifyLocation = "";
            } else {
                key = new Tuple<String, Long>(jsBeautifyLocation, FileUtils.lastModified(new File(jsBeautifyLocation)));
            }

            // A pool miss creates a new instance; if creation fails, the text is returned
            // unchanged.
            BeautifyJS inst = objectsPool.getObject(key);
            try {
                if (inst == null) {
                    try {
                        inst = new BeautifyJS(jsBeautifyLocation);
                    } catch (Exception exception) {
                        Log.log("Failed to intialize beautify.js", exception);
                        inst = null;
                    }
                }

                if (inst == null) {
                    return text;
                }
                Object global = inst.engineScope.get("global");
                Invocable inv = (Invocable) inst.engine;
                // Invokes js_beautify as a method of the script's global object, passing the text
                // and the converted options.
                return inv.invokeMethod(global, "js_beautify", text, inst.toJsOpts(opts)).toString();
            } catch (Exception e) {
                Log.log(e);
                // Clearing inst keeps an instance that failed during the call out of the pool; on
                // success the finally block puts it back under the same key.
                inst = null;
            } finally {
                if (inst != null) {
                    objectsPool.putObject(key, inst);
                }
            }
        }
        return text;
    }

}
