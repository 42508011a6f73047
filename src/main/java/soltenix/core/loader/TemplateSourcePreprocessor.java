/*
 * Prepares a parsed template file for analysis. JSON has no comments, so template files carry them
 * under "//" keys; the preprocessor returns a copy without them. Nothing else is removed or moved:
 * disabled operations and entries of any kind stay, so every operation keeps its path.
 */
package soltenix.core.loader;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TemplateSourcePreprocessor {

    private static final String COMMENT_KEY = "//";

    private TemplateSourcePreprocessor() {
    }

    /** The source itself is not changed. */
    public static JSONObject preprocess(JSONObject source) {
        return (JSONObject) copy(source);
    }

    private static Object copy(Object value) {
        if (value instanceof JSONObject object) {
            JSONObject result = new JSONObject();
            for (String key : object.keySet()) {
                if (!COMMENT_KEY.equals(key)) {
                    result.put(key, copy(object.get(key)));
                }
            }
            return result;
        }
        if (value instanceof JSONArray array) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                result.put(copy(array.get(i)));
            }
            return result;
        }
        return value;
    }
}
