/*
 * The guard-condition types that operations' preconditions and postconditions use, read once from
 * the resource soltenix/config/guard-conditions.json. A locale other than "en" takes the category
 * and description of soltenix/config/guard-conditions.<locale>.json where it has them.
 */
package soltenix.interfaces.config;

import soltenix.interfaces.i18n.LocaleResolver;
import soltenix.interfaces.model.guard.GuardConditionSchema;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class GuardConditionSchemaRegistry {

    private static final String RESOURCE = "soltenix/config/guard-conditions";

    private final JSONObject canonical;

    private GuardConditionSchemaRegistry() {
        this.canonical = Resources.json(RESOURCE + ".json");
    }

    public static GuardConditionSchemaRegistry getInstance() {
        return Holder.INSTANCE;
    }

    /** Every known condition type, in the order of the data file. */
    public List<String> listIndexedConditionTypes() {
        return new ArrayList<>(canonical.keySet());
    }

    /** The canonical (English) schema, or null for an unknown type. */
    public GuardConditionSchema getSchema(String conditionType) {
        return getSchema(conditionType, LocaleResolver.DEFAULT_LOCALE);
    }

    /** The schema with the locale's category and description, or null for an unknown type. */
    public GuardConditionSchema getSchema(String conditionType, String localeTag) {
        JSONObject json = conditionType == null ? null : canonical.optJSONObject(conditionType);
        if (json == null) {
            return null;
        }
        String locale = LocaleResolver.resolve(localeTag);
        JSONObject localized = LocaleResolver.DEFAULT_LOCALE.equals(locale) ? null
                : Resources.jsonOrEmpty(RESOURCE + "." + locale + ".json").optJSONObject(conditionType);
        JSONObject texts = localized == null ? json : localized;
        return new GuardConditionSchema(conditionType,
                texts.optString("category", json.optString("category", "")),
                texts.optString("description", json.optString("description", "")),
                json.getJSONArray("parameters"));
    }

    private static final class Holder {
        private static final GuardConditionSchemaRegistry INSTANCE = new GuardConditionSchemaRegistry();
    }
}
