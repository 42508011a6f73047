/*
 * The operation types this library knows, read once from the resource
 * soltenix/config/operation-types.json. A locale other than "en" lays the overlay
 * soltenix/config/operation-types.<locale>.json over it: a displayName, a category and a summary
 * template per type.
 */
package soltenix.interfaces.config;

import soltenix.interfaces.i18n.LocaleResolver;
import soltenix.interfaces.model.operation.OperationTypeSchema;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class OperationTypeRegistry {

    private static final String RESOURCE = "soltenix/config/operation-types";

    private final JSONObject canonical;
    private final Map<String, Map<String, OperationTypeSchema>> schemasByLocale = new ConcurrentHashMap<>();

    private OperationTypeRegistry() {
        this.canonical = Resources.json(RESOURCE + ".json");
    }

    public static OperationTypeRegistry getInstance() {
        return Holder.INSTANCE;
    }

    /** The canonical (English) schema, or null for an unknown type. */
    public OperationTypeSchema getOperationTypeSchema(String operationType) {
        return getOperationTypeSchema(operationType, LocaleResolver.DEFAULT_LOCALE);
    }

    /** The schema with the locale's names and summary template, or null for an unknown type. */
    public OperationTypeSchema getOperationTypeSchema(String operationType, String localeTag) {
        if (operationType == null) {
            return null;
        }
        return schemasByLocale.computeIfAbsent(LocaleResolver.resolve(localeTag), this::load).get(operationType);
    }

    /** The localized display name; an unknown type is shown by its own name. */
    public String getDisplayName(String operationType, String localeTag) {
        OperationTypeSchema schema = getOperationTypeSchema(operationType, localeTag);
        return schema == null ? (operationType == null ? "" : operationType) : schema.getDisplayName();
    }

    private Map<String, OperationTypeSchema> load(String locale) {
        JSONObject overlay = LocaleResolver.DEFAULT_LOCALE.equals(locale)
                ? new JSONObject() : Resources.jsonOrEmpty(RESOURCE + "." + locale + ".json");
        Map<String, OperationTypeSchema> schemas = new ConcurrentHashMap<>();
        for (String type : canonical.keySet()) {
            JSONObject json = new JSONObject(canonical.getJSONObject(type).toString());
            JSONObject localized = overlay.optJSONObject(type);
            if (localized != null) {
                for (String key : new String[] {"displayName", "category"}) {
                    if (localized.has(key)) {
                        json.put(key, localized.getString(key));
                    }
                }
                JSONObject summary = json.optJSONObject("display") == null
                        ? null : json.getJSONObject("display").optJSONObject("summary");
                if (summary != null && localized.has("summary")) {
                    summary.put("template", localized.getString("summary"));
                }
            }
            schemas.put(type, new OperationTypeSchema(type, json));
        }
        return schemas;
    }

    private static final class Holder {
        private static final OperationTypeRegistry INSTANCE = new OperationTypeRegistry();
    }
}
