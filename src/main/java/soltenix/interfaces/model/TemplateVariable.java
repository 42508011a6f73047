/*
 * One variable a template or application declares, as read from a "variables" array.
 */
package soltenix.interfaces.model;

import soltenix.interfaces.model.enums.ValueType;

public final class TemplateVariable {
    private final String name;
    private final ValueType type;
    private final Object initialValue;
    private final String description;

    public TemplateVariable(String name, ValueType type, Object initialValue, String description) {
        this.name = name;
        this.type = type;
        this.initialValue = initialValue;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public ValueType getType() {
        return type;
    }

    public Object getInitialValue() {
        return initialValue;
    }

    public String getDescription() {
        return description;
    }
}
