/*
 * The findings of one lint run over an application folder.
 */
package soltenix.workbench.core.lint;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LintReport {

    private final String path;
    private final String scope;
    private final JSONArray issues;

    LintReport(String path, String scope, JSONArray issues) {
        this.path = path;
        this.scope = scope;
        this.issues = issues;
    }

    /**
     * A fresh object on each call: kind, path, scope, the issues (severity, code, templateId,
     * location, message), a summary with errors, warnings and total, and ok when there is no error.
     */
    public JSONObject toJson() {
        int errors = 0;
        int warnings = 0;
        for (int i = 0; i < issues.length(); i++) {
            String severity = issues.getJSONObject(i).optString("severity");
            errors += "ERROR".equals(severity) ? 1 : 0;
            warnings += "WARNING".equals(severity) ? 1 : 0;
        }
        return new JSONObject()
                .put("kind", "lint")
                .put("path", path)
                .put("scope", scope)
                .put("issues", new JSONArray(issues.toString()))
                .put("summary", new JSONObject()
                        .put("errors", errors)
                        .put("warnings", warnings)
                        .put("total", issues.length()))
                .put("ok", errors == 0);
    }
}
