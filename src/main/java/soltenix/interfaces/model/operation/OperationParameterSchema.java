/*
 * One parameter of an operation type: whether it is required, its default, whether an empty
 * value counts as set, and how its value refers to variables.
 */
package soltenix.interfaces.model.operation;

import java.util.Locale;

import org.json.JSONObject;

public final class OperationParameterSchema {

    /** How a parameter's value names variables. */
    public enum VariableBinding {
        /** An ordinary value; "${...}" parts in it are expressions. */
        NONE,
        /** The value is the bare name of a variable the operation writes. */
        NAME,
        /** An object whose values are the names of variables the operation writes. */
        MAP_VALUES,
        /** The bare name of a loop variable the operation declares. */
        LOOP_NAME
    }

    private final String name;
    private final boolean required;
    private final Object defaultValue;
    private final boolean allowEmpty;
    private final VariableBinding variableBinding;

    OperationParameterSchema(JSONObject json) {
        this.name = json.getString("name");
        this.required = json.optBoolean("required", false);
        this.defaultValue = json.isNull("defaultValue") ? null : json.get("defaultValue");
        this.allowEmpty = json.optBoolean("allowEmpty", false);
        this.variableBinding = VariableBinding.valueOf(
                json.optString("variableBinding", "NONE").toUpperCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

    public VariableBinding getVariableBinding() {
        return variableBinding;
    }
}
