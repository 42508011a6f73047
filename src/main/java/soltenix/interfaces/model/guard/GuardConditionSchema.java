/*
 * The schema of one guard-condition type in one locale: its category, description and parameters
 * (name, type, required and, for a fixed set of values, enumValues).
 */
package soltenix.interfaces.model.guard;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuardConditionSchema {
    private final String conditionType;
    private final String category;
    private final String description;
    private final JSONArray parameters;

    public GuardConditionSchema(String conditionType, String category, String description, JSONArray parameters) {
        this.conditionType = conditionType;
        this.category = category;
        this.description = description;
        this.parameters = new JSONArray(parameters.toString());
    }

    public String getCategory() {
        return category;
    }

    /** Parameter rows as {name, type, required[, enumValues]}; a copy. */
    public JSONArray getParameters() {
        return new JSONArray(parameters.toString());
    }

    /** A fresh object on each call, so callers may annotate it. */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put("conditionType", conditionType);
        json.put("category", category);
        json.put("description", description);
        json.put("parameters", getParameters());
        return json;
    }
}
