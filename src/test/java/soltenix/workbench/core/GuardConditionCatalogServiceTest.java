/*
 * Checks the condition catalog that GuardConditionCatalogService exports as JSON for a locale. The
 * catalog is built in English and in German, and the test compares the schema list and count, the
 * category ids and labels, the parameter display names and the UI controls. The private helpers
 * find a schema by its conditionType and a parameter by its name. They scan the JSON arrays and
 * fail the test when nothing matches.
 */
package soltenix.workbench.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GuardConditionCatalogServiceTest {

    private final GuardConditionCatalogService service = new GuardConditionCatalogService();

    @Test
    void exportsTheCatalogPerLocale() {
        JSONObject english = service.exportCatalog("en");
        JSONObject german = service.exportCatalog("de-DE");

        List<String> types = new ArrayList<>();
        english.getJSONArray("schemas").forEach(schema -> types.add(((JSONObject) schema).getString("conditionType")));
        // The list is compared exactly, so both the order and the membership of the five types are
        // checked. The count field must agree with it.
        assertEquals(List.of("app.foreground", "element.exists", "element.text", "expression.true", "time.before"), types);
        assertEquals(5, english.getInt("count"));
        assertEquals("de", german.getString("locale"));

        JSONObject exists = schema(english, "element.exists");
        JSONObject existsDe = schema(german, "element.exists");
        // The category id must stay the same across locales, while its label is translated.
        assertEquals(exists.getString("categoryId"), existsDe.getString("categoryId"));
        assertNotEquals(exists.getString("categoryLabel"), existsDe.getString("categoryLabel"));
        assertEquals("Android XPath", parameter(exists, "xpath").getString("displayName"));
        assertEquals("Android-XPath", parameter(existsDe, "xpath").getString("displayName"));

        // Each parameter kind maps to its own control. Here that is checkbox for exists, number
        // for timeoutMs and select for platform.
        assertEquals("checkbox", parameter(exists, "exists").getJSONObject("ui").getString("control"));
        assertEquals("number", parameter(exists, "timeoutMs").getJSONObject("ui").getString("control"));
        assertEquals("select", parameter(exists, "platform").getJSONObject("ui").getString("control"));
    }

    private static JSONObject schema(JSONObject catalog, String type) {
        return find(catalog.getJSONArray("schemas"), "conditionType", type);
    }

    private static JSONObject parameter(JSONObject schema, String name) {
        return find(schema.getJSONArray("parameters"), "name", name);
    }

    /**
     * Returns the first row whose field equals the value. getString throws if a row lacks the key.
     * When no row matches, the AssertionError carries the value that was searched for.
     */
    private static JSONObject find(JSONArray rows, String key, String value) {
        for (int i = 0; i < rows.length(); i++) {
            if (value.equals(rows.getJSONObject(i).getString(key))) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError(value);
    }
}
