/*
 * Stand-in for the editor framework's ConfigFile (not served by any registry): the JSON settings
 * files found by walking up from the edited file's folder.
 */
package org.norretro.liclipsetext.editor.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.IEditorInput;
import org.norretro.liclipsetext.shared_core.log.Log;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ConfigFile {

    /**
     * The nearest .htmlrc over the defaults: collect_errors and enable_code_format on, the rest
     * (fix_html, tidy_tags, collapse_whitespace, indent_all_elements) off.
     */
    public static Map<String, Object> getHtmlConfig(IEditorInput iEditorInput, File file) {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("collect_errors", true);
        config.put("enable_code_format", true);
        for (JsonObject.Member member : getConfig(file, ".htmlrc")) {
            JsonValue value = member.getValue();
            config.put(member.getName(), value.isBoolean() ? (Object) value.asBoolean()
                    : value.isString() ? value.asString() : value.toString());
        }
        return config;
    }

    public static boolean isTrue(Map<String, Object> config, String key) {
        Object value = config.get(key);
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    public static JsonObject getJsBeautifyConfigOpts(IEditorInput iEditorInput, File file) {
        return getConfig(file, ".jsbeautifyrc");
    }

    public static JsonObject getJsHintConfigOpts(IEditorInput iEditorInput, File file) {
        return getConfig(file, ".jshintrc");
    }

    /**
     * The JSON object of the first file with that name in the edited file's folder or above it; an
     * empty object when there is none or it can't be read.
     */
    private static JsonObject getConfig(File file, String name) {
        for (File dir = file == null ? null : file.getAbsoluteFile().getParentFile(); dir != null; dir = dir
                .getParentFile()) {
            File configFile = new File(dir, name);
            if (configFile.isFile()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
                    return Json.parse(reader).asObject();
                } catch (Exception e) {
                    Log.log("Error reading: " + configFile, e);
                }
                break;
            }
        }
        return new JsonObject();
    }
}
