/*
 * The schema of one operation type, in one locale: its parameters, its display block (the summary
 * template and tokens) and its constraints (the parameter keys that hold nested operations).
 */
package soltenix.interfaces.model.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OperationTypeSchema {
    private final String displayName;
    private final List<OperationParameterSchema> parameters;
    private final JSONObject display;
    private final Constraints constraints;

    /**
     * Built from one entry of the registry's data: displayName, parameters, display and
     * nestedOperations.
     */
    public OperationTypeSchema(String operationType, JSONObject json) {
        this.displayName = json.optString("displayName", operationType);
        List<OperationParameterSchema> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("parameters");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new OperationParameterSchema(array.getJSONObject(i)));
        }
        this.parameters = Collections.unmodifiableList(list);
        JSONObject displayJson = json.optJSONObject("display");
        this.display = displayJson == null ? new JSONObject() : new JSONObject(displayJson.toString());
        List<String> nested = new ArrayList<>();
        JSONArray nestedArray = json.optJSONArray("nestedOperations");
        for (int i = 0; nestedArray != null && i < nestedArray.length(); i++) {
            nested.add(nestedArray.getString(i));
        }
        this.constraints = new Constraints(Collections.unmodifiableList(nested));
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<OperationParameterSchema> getParameters() {
        return parameters;
    }

    /** Null when the type has no parameter of that name. */
    public OperationParameterSchema getParameter(String name) {
        for (OperationParameterSchema parameter : parameters) {
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    /** Never null; a copy, so callers cannot change the schema. */
    public JSONObject getDisplay() {
        return new JSONObject(display.toString());
    }

    public Constraints getConstraints() {
        return constraints;
    }

    /** Structural rules of an operation type. */
    public static final class Constraints {
        private final List<String> nestedOperations;

        Constraints(List<String> nestedOperations) {
            this.nestedOperations = nestedOperations;
        }

        /** Parameter keys whose values are nested operations, such as ifBranch and elseBranch. */
        public List<String> getNestedOperations() {
            return nestedOperations;
        }
    }
}
