/*
 * An application descriptor, as read from app.json.
 */
package soltenix.interfaces.model;

import java.util.List;

/**
 * Keeps the lists it is given and returns them from the getters unchanged, so a change to a
 * returned list changes this descriptor.
 */
public final class Application {
    /**
     * JsonApplicationLoader trims this and rejects a blank one.
     */
    private final String applicationId;
    /**
     * Falls back to applicationId when app.json has no applicationName.
     */
    private final String applicationName;
    /**
     * JsonApplicationLoader puts "__main__" here when app.json names no main template or leaves it
     * blank.
     */
    private final String mainTemplateId;
    private final String description;
    /**
     * An empty string, not null, when app.json has no version.
     */
    private final String version;
    private final List<String> tags;
    /**
     * Read by the shared template loader code; unlike template variables, repeated names are not
     * rejected on this path.
     */
    private final List<TemplateVariable> variables;

    public Application(String applicationId, String applicationName, String mainTemplateId,
                       String description, String version, List<String> tags,
                       List<TemplateVariable> variables) {
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.mainTemplateId = mainTemplateId;
        this.description = description;
        this.version = version;
        this.tags = tags;
        this.variables = variables;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getMainTemplateId() {
        return mainTemplateId;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<TemplateVariable> getVariables() {
        return variables;
    }
}
