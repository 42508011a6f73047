/*
 * Reads a template file's declarations: templateId (required), templateName, description, and
 * the "parameters" and "variables" arrays. The operation tree is left to the callers, which read
 * it from the raw JSON.
 */
package soltenix.core.loader;

import soltenix.core.model.Template;
import soltenix.interfaces.model.TemplateParameter;
import soltenix.interfaces.model.TemplateVariable;
import soltenix.interfaces.model.enums.ParameterDirection;
import soltenix.interfaces.model.enums.ValueType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A static helper with no state; JsonApplicationLoader reuses variables and requiredText, so both
 * files report errors in the same words.
 */
public final class JsonTemplateLoader {

    private JsonTemplateLoader() {
    }

    /**
     * Malformed JSON, a blank templateId, an unnamed or repeated declaration, or an unknown
     * direction or type throws, naming what is wrong.
     */
    public static Template deserialize(String json) {
        JSONObject source = new JSONObject(json);
        String templateId = requiredText(source, "templateId", "template");
        // LinkedHashMap keeps the rows in the order they appear, so a template's parameters
        // iterate as written.
        Map<String, TemplateParameter> parameters = new LinkedHashMap<>();
        // A missing array gives no rows; a row that is not an object stops the whole read.
        for (JSONObject row : rows(source.optJSONArray("parameters"), "parameters")) {
            String name = requiredText(row, "name", "parameter");
            // Missing direction or type reach fromString as "", and a missing required flag counts
            // as false.
            putOnce(parameters, name, new TemplateParameter(name,
                    ParameterDirection.fromString(row.optString("direction", "")),
                    ValueType.fromString(row.optString("type", "")),
                    value(row, "defaultValue"),
                    row.optBoolean("required", false),
                    row.optString("description", "")), "parameter");
        }
        Map<String, TemplateVariable> variables = new LinkedHashMap<>();
        // Duplicate names are caught here through the map; variables() itself returns a list and
        // keeps repeats.
        for (TemplateVariable variable : variables(source.optJSONArray("variables"))) {
            putOnce(variables, variable.getName(), variable, "variable");
        }
        // Without a templateName, the id is used as the name.
        return new Template(templateId, source.optString("templateName", templateId),
                source.optString("description", ""), parameters, variables);
    }

    /** Reads a "variables" array; shared with the app.json loader. */
    static List<TemplateVariable> variables(JSONArray array) {
        List<TemplateVariable> variables = new ArrayList<>();
        for (JSONObject row : rows(array, "variables")) {
            variables.add(new TemplateVariable(requiredText(row, "name", "variable"),
                    ValueType.fromString(row.optString("type", "")),
                    value(row, "initialValue"),
                    row.optString("description", "")));
        }
        return variables;
    }

    /**
     * The value is trimmed, so " main " gives "main"; a missing or blank value with key
     * "templateId" and what "template" throws "The template has no templateId.".
     */
    static String requiredText(JSONObject object, String key, String what) {
        String value = object.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("The " + what + " has no " + key + ".");
        }
        return value;
    }

    private static List<JSONObject> rows(JSONArray array, String key) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row == null) {
                // For example, a string in the third place gives "parameters[2] is not an
                // object.".
                throw new IllegalArgumentException(key + "[" + i + "] is not an object.");
            }
            rows.add(row);
        }
        return rows;
    }

    /** A missing key and JSON null both give null. */
    private static Object value(JSONObject row, String key) {
        // isNull is true both for an absent key and for JSON null; any other value is kept with
        // its JSON type, such as a number, string or object.
        return row.isNull(key) ? null : row.get(key);
    }

    private static <T> void putOnce(Map<String, T> map, String name, T value, String what) {
        // Map.put returns the earlier value, so a second row named city gives "The parameter city
        // is declared twice.".
        if (map.put(name, value) != null) {
            throw new IllegalArgumentException("The " + what + " " + name + " is declared twice.");
        }
    }
}
