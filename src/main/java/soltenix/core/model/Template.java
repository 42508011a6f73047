/*
 * A template's declarations: id, name, description, parameters and variables, keyed by name in
 * file order.
 */
package soltenix.core.model;

import soltenix.interfaces.model.TemplateParameter;
import soltenix.interfaces.model.TemplateVariable;

import java.util.Map;

/**
 * Keeps the maps it is given and returns them from the getters as they are, so a change to a
 * returned map changes this template.
 */
public final class Template {
    private final String templateId;
    /**
     * When built by JsonTemplateLoader, this equals templateId if the file has no templateName.
     */
    private final String templateName;
    private final String description;
    private final Map<String, TemplateParameter> parameters;
    private final Map<String, TemplateVariable> variables;

    /**
     * No argument is checked or copied here; JsonTemplateLoader has already rejected a blank id
     * and duplicate names.
     */
    public Template(String templateId, String templateName, String description,
                    Map<String, TemplateParameter> parameters, Map<String, TemplateVariable> variables) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.description = description;
        this.parameters = parameters;
        this.variables = variables;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, TemplateParameter> getParameters() {
        return parameters;
    }

    public Map<String, TemplateVariable> getVariables() {
        return variables;
    }
}
