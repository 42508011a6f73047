/*
 * The inputs a run supplies: template parameter declarations that are not output-only, and the
 * values the recorder keeps for them in app.json recorder.inputs ({name, type, value}).
 */
package soltenix.core.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import soltenix.interfaces.model.enums.ParameterDirection;
import soltenix.interfaces.model.enums.ValueType;

public final class RunInputSchema {

    private RunInputSchema() {
    }

    /** Declarations by name, in array order; null gives an empty map and non-objects are skipped. */
    public static Map<String, JSONObject> byName(JSONArray declarations) {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        if (declarations != null) {
            for (int i = 0; i < declarations.length(); i++) {
                JSONObject row = declarations.optJSONObject(i);
                if (row != null) {
                    result.put(row.optString("name"), row);
                }
            }
        }
        return result;
    }

    /** A declaration a run supplies: present and not output-only. */
    public static boolean isInput(JSONObject declaration) {
        return declaration != null
                && !ParameterDirection.fromString(declaration.optString("direction")).isOutputOnly();
    }

    /**
     * An edited parameter row must have a known direction and type. An input that has a recorded
     * value must stay an input, and the recorded value must still fit its type.
     */
    public static void validateEdit(JSONObject row, JSONObject before, JSONObject recorded, String path) {
        ValueType type;
        try {
            ParameterDirection.fromString(row.optString("direction"));
            type = ValueType.fromString(row.optString("type"));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(path + ": " + e.getMessage(), e);
        }
        if (!isInput(before) || recorded == null) {
            return;
        }
        if (!isInput(row)) {
            throw new IllegalArgumentException(path + ": " + before.optString("name")
                    + " has a recorded input and cannot become output-only.");
        }
        Object value = recorded.opt("value");
        if (value != null && value != JSONObject.NULL && !fits(value, type)) {
            throw new IllegalArgumentException(path + ": the recorded input " + value
                    + " is not a " + type + ".");
        }
    }

    /**
     * The recorder inputs for the new parameter list: one entry per declared input that had a
     * recorded value, found under its previous name (inputNames maps old to new names) and carrying
     * the new name and type. Inputs no longer declared drop out.
     */
    public static JSONArray forRecorder(JSONArray recordedInputs, JSONArray previous, JSONArray values,
                                        Map<String, String> inputNames) {
        Map<String, JSONObject> recorded = byName(recordedInputs);
        Map<String, String> oldNames = new LinkedHashMap<>();
        inputNames.forEach((from, to) -> oldNames.put(to, from));
        JSONArray result = new JSONArray();
        for (JSONObject row : byName(values).values()) {
            String name = row.optString("name");
            JSONObject entry = recorded.get(oldNames.getOrDefault(name, name));
            if (isInput(row) && entry != null) {
                result.put(new JSONObject(entry.toString())
                        .put("name", name)
                        .put("type", ValueType.fromString(row.optString("type")).name()));
            }
        }
        return result;
    }

    private static boolean fits(Object value, ValueType type) {
        String text = String.valueOf(value).trim();
        try {
            switch (type) {
                case INTEGER -> Long.parseLong(text);
                case DOUBLE -> Double.parseDouble(text);
                case BOOLEAN -> {
                    return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
                }
                case DATE -> {
                    return parsesAsDate(text);
                }
                default -> {
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean parsesAsDate(String text) {
        for (Consumer<String> parser : List.<Consumer<String>>of(
                LocalDate::parse, LocalDateTime::parse, OffsetDateTime::parse)) {
            try {
                parser.accept(text);
                return true;
            } catch (DateTimeParseException ignored) {
                // try the next form
            }
        }
        return false;
    }
}
