/*
 * Builds a JSON catalog of guard-condition schemas for one resolved locale. It takes the
 * registry's indexed condition types in sorted order and looks each one up twice: the canonical
 * schema supplies a locale-independent category id, and the localized schema supplies the emitted
 * JSON and category label. Each parameter of that JSON is then annotated in place with a display
 * name and a UI control hint. Display names come from the markdown i18n overlay when it has one,
 * else from a built-in English fallback.
 */
package soltenix.workbench.core;

import soltenix.interfaces.config.GuardConditionMarkdownI18nRegistry;
import soltenix.interfaces.config.GuardConditionSchemaRegistry;
import soltenix.interfaces.i18n.LocaleResolver;
import soltenix.interfaces.model.guard.GuardConditionSchema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Exposes localized canonical guard-condition schemas to the UI. */
public final class GuardConditionCatalogService {
    /**
     * Source of both the condition-type list and the canonical and localized schema lookups; it is
     * fixed at construction.
     */
    private final GuardConditionSchemaRegistry registry;

    public GuardConditionCatalogService() {
        this(GuardConditionSchemaRegistry.getInstance());
    }

    /**
     * Package-private so a different registry instance can be supplied instead of the shared
     * singleton.
     */
    GuardConditionCatalogService(GuardConditionSchemaRegistry registry) {
        this.registry = registry;
    }

    public JSONObject exportCatalog(String localeTag) {
        String resolvedLocale = LocaleResolver.resolve(localeTag);
        JSONArray schemas = new JSONArray();
        // Copied into a new list before sorting so the registry's own collection is not reordered,
        // and so the output order is alphabetical and repeatable.
        List<String> conditionTypes = new ArrayList<>(registry.listIndexedConditionTypes());
        conditionTypes.sort(Comparator.naturalOrder());
        for (String conditionType : conditionTypes) {
            GuardConditionSchema canonicalSchema = registry.getSchema(conditionType);
            GuardConditionSchema localizedSchema = registry.getSchema(conditionType, resolvedLocale);
            // A type lacking either form of schema is dropped silently, so it contributes nothing
            // to "schemas" or "count".
            if (canonicalSchema == null || localizedSchema == null) {
                continue;
            }
            JSONObject schemaJson = localizedSchema.toJsonObject();
            // The id is derived from the canonical category so that it stays the same across
            // locales, while "categoryLabel" carries the translated text.
            schemaJson.put("categoryId", OperationTypeCatalogService.stableCategoryId(
                    canonicalSchema.getCategory()));
            schemaJson.put("categoryLabel", localizedSchema.getCategory());
            schemas.put(enrichForEdit(schemaJson, conditionType, resolvedLocale));
        }
        JSONObject result = new JSONObject();
        result.put("schemas", schemas);
        // Counts emitted entries, which can be fewer than the indexed types when some were skipped
        // above.
        result.put("count", schemas.length());
        result.put("locale", resolvedLocale);
        return result;
    }

    /**
     * Mutates and returns the same object; array entries that are not JSON objects are left
     * untouched.
     */
    private JSONObject enrichForEdit(JSONObject schema, String conditionType, String localeTag) {
        JSONArray parameters = schema.optJSONArray("parameters");
        if (parameters != null) {
            for (int i = 0; i < parameters.length(); i++) {
                JSONObject parameter = parameters.optJSONObject(i);
                if (parameter == null) {
                    continue;
                }
                // A parameter without a name gets an empty name, which falls through to an empty
                // display name.
                String name = parameter.optString("name", "");
                parameter.put("displayName", displayName(conditionType, name, localeTag));
                parameter.put("ui", uiHint(parameter));
            }
        }
        schema.put("editSchemaVersion", 1);
        return schema;
    }

    /**
     * Lookup order is overlay "parameters.<name>.displayName", then the fixed English table, then
     * the raw name.
     */
    private String displayName(String conditionType, String name, String localeTag) {
        JSONObject overlay = GuardConditionMarkdownI18nRegistry.getInstance()
                .getOverlay(conditionType, localeTag);
        JSONObject parameters = overlay == null ? null : overlay.optJSONObject("parameters");
        JSONObject parameter = parameters == null ? null : parameters.optJSONObject(name);
        // Whitespace-only overlay values count as missing and fall through to the fallback table.
        String localized = parameter == null ? "" : parameter.optString("displayName", "").trim();
        if (!localized.isEmpty()) {
            return localized;
        }
        // For example, "timeoutMs" becomes "Timeout ms", while an unlisted name such as "count" is
        // returned unchanged.
        switch (name) {
            case "name":
                return "Name";
            case "platform":
                return "Platform";
            case "selector":
                return "Browser selector";
            case "xpath":
                return "Android XPath";
            case "exists":
                return "Exists";
            case "expected":
                return "Expected";
            case "timeoutMs":
                return "Timeout ms";
            default:
                return name;
        }
    }

    /**
     * A non-empty enumValues list wins over the declared type, so a BOOLEAN with enum values
     * becomes a select. The type is upper-cased first, so "integer" maps to number, and a missing
     * type is treated as STRING and gets a text box.
     */
    private JSONObject uiHint(JSONObject parameter) {
        String type = parameter.optString("type", "STRING").toUpperCase();
        JSONArray enumValues = parameter.optJSONArray("enumValues");
        JSONObject ui = new JSONObject();
        if (enumValues != null && enumValues.length() > 0) {
            ui.put("control", "select");
        } else if ("BOOLEAN".equals(type)) {
            ui.put("control", "checkbox");
        } else if ("DATE".equals(type)) {
            ui.put("control", "date");
        } else if ("INTEGER".equals(type) || "DOUBLE".equals(type)) {
            ui.put("control", "number");
        } else {
            ui.put("control", "text");
        }
        // Every control, whatever its kind, is marked as accepting expressions.
        ui.put("supportsExpression", true);
        return ui;
    }
}
