/*
 * Reads app.json: applicationId (required), applicationName, mainTemplateId, description, version,
 * tags and the application variables.
 */
package soltenix.core.loader;

import soltenix.interfaces.model.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonApplicationLoader {

    /** The main template id when app.json names none. */
    private static final String DEFAULT_MAIN_TEMPLATE_ID = "__main__";

    /** Malformed JSON or a blank applicationId throws. */
    public Application deserialize(String json) {
        JSONObject source = new JSONObject(json);
        String applicationId = JsonTemplateLoader.requiredText(source, "applicationId", "application");
        List<String> tags = new ArrayList<>();
        JSONArray tagArray = source.optJSONArray("tags");
        for (int i = 0; tagArray != null && i < tagArray.length(); i++) {
            tags.add(tagArray.optString(i));
        }
        String mainTemplateId = source.optString("mainTemplateId", "").trim();
        return new Application(applicationId,
                source.optString("applicationName", applicationId),
                mainTemplateId.isEmpty() ? DEFAULT_MAIN_TEMPLATE_ID : mainTemplateId,
                source.optString("description", ""),
                source.optString("version", ""),
                tags,
                JsonTemplateLoader.variables(source.optJSONArray("variables")));
    }
}
