/*
 * One parameter a template declares, as read from its "parameters" array.
 */
package soltenix.interfaces.model;

import soltenix.interfaces.model.enums.ParameterDirection;
import soltenix.interfaces.model.enums.ValueType;

public final class TemplateParameter {
    private final String name;
    private final ParameterDirection direction;
    private final ValueType type;
    private final Object defaultValue;
    private final boolean required;
    private final String description;

    public TemplateParameter(String name, ParameterDirection direction, ValueType type,
                             Object defaultValue, boolean required, String description) {
        this.name = name;
        this.direction = direction;
        this.type = type;
        this.defaultValue = defaultValue;
        this.required = required;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public ParameterDirection getDirection() {
        return direction;
    }

    public ValueType getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDescription() {
        return description;
    }
}
