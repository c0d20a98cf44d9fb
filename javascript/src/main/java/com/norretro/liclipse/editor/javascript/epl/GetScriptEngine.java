package com.norretro.liclipse.editor.javascript.epl;

import javax.script.ScriptEngine;

import org.mozilla.javascript.engine.RhinoScriptEngineFactory;

/**
 * A new JavaScript engine for each caller, which keeps its own scripts and globals. Rhino is used
 * because beautify.js needs Object.assign.
 */
public class GetScriptEngine {

    public static ScriptEngine get() {
        return new RhinoScriptEngineFactory().getScriptEngine();
    }

}
