/*
 * Localized guard-condition texts written as markdown, one file per locale and condition type:
 * soltenix/config/guard-conditions/<locale>/<type>.md. A file holds a title and a two-column table
 * of parameter names and their display names; the registry turns it into the overlay
 * {"parameters": {name: {"displayName": ...}}}.
 */
package soltenix.interfaces.config;

import soltenix.interfaces.i18n.LocaleResolver;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class GuardConditionMarkdownI18nRegistry {

    private static final String RESOURCE = "soltenix/config/guard-conditions/";

    private final Map<String, Optional<JSONObject>> overlays = new ConcurrentHashMap<>();

    private GuardConditionMarkdownI18nRegistry() {
    }

    public static GuardConditionMarkdownI18nRegistry getInstance() {
        return Holder.INSTANCE;
    }

    /** A copy of the overlay, or null when the locale has no markdown for the type. */
    public JSONObject getOverlay(String conditionType, String localeTag) {
        if (conditionType == null || conditionType.isBlank() || conditionType.contains("/")) {
            return null;
        }
        String name = RESOURCE + LocaleResolver.resolve(localeTag) + "/" + conditionType + ".md";
        return overlays.computeIfAbsent(name, key -> Optional.ofNullable(Resources.text(key)).map(this::parse))
                .map(overlay -> new JSONObject(overlay.toString())).orElse(null);
    }

    /**
     * Reads the table rows "| name | display name |"; the header row and its "---" separator are
     * skipped, as are rows with fewer than two cells. Backticks around a name are dropped.
     */
    private JSONObject parse(String markdown) {
        JSONObject parameters = new JSONObject();
        boolean header = true;
        for (String line : markdown.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("|")) {
                header = true;
                continue;
            }
            String[] cells = trimmed.replaceAll("^\\||\\|$", "").split("\\|");
            if (header || cells.length < 2 || cells[0].trim().matches("[-: ]+")) {
                header = false;
                continue;
            }
            String name = cells[0].trim().replace("`", "");
            String displayName = cells[1].trim();
            if (!name.isEmpty() && !displayName.isEmpty()) {
                parameters.put(name, new JSONObject().put("displayName", displayName));
            }
        }
        return new JSONObject().put("parameters", parameters);
    }

    private static final class Holder {
        private static final GuardConditionMarkdownI18nRegistry INSTANCE = new GuardConditionMarkdownI18nRegistry();
    }
}
