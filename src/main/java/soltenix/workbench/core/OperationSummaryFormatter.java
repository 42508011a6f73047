/*
 * Turns an operation type plus its parameters into a short human-readable summary, in two forms.
 * summarizeParts renders the summary template declared in the operation type's schema into an
 * array of parts: merged "text" runs and "param" chips carrying name, kind and value. plainText
 * flattens such an array back to a string. summarize instead builds a fixed English sentence per
 * known operation type, falling back to a listing of the first parameters. Parameter values may be
 * wrapper objects holding a "value" key, and unwrapped strips that layer before any comparison or
 * display.
 */
package soltenix.workbench.core;

import soltenix.interfaces.config.OperationTypeRegistry;
import soltenix.interfaces.model.operation.OperationParameterSchema;
import soltenix.interfaces.model.operation.OperationTypeSchema;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class OperationSummaryFormatter {
    /**
     * Taken from the singleton once per formatter instance and used only for schema lookups in
     * summarizeParts.
     */
    private final OperationTypeRegistry operationTypeRegistry = OperationTypeRegistry.getInstance();

    /**
     * Returns an empty array when the type has no schema, no "summary" display block, or a blank
     * template; null parameters are treated as an empty object.
     */
    JSONArray summarizeParts(final String operationType, final JSONObject parameters, final String localeTag) {
        final JSONObject params = parameters == null ? new JSONObject() : parameters;
        final OperationTypeSchema schema = operationTypeRegistry.getOperationTypeSchema(operationType, localeTag);
        if (schema == null) {
            return new JSONArray();
        }
        final JSONObject summary = schema.getDisplay().optJSONObject("summary");
        if (summary == null) {
            return new JSONArray();
        }
        final String template = summary.optString("template", "").trim();
        if (template.isEmpty()) {
            return new JSONArray();
        }
        return renderTemplate(template, summary.optJSONObject("tokens"), schema, params, 0);
    }

    /**
     * Each part contributes its "text", or its "value" when "text" is absent; the joined result is
     * trimmed, and null or empty input gives "".
     */
    String plainText(final JSONArray parts) {
        if (parts == null || parts.length() == 0) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        for (int index = 0; index < parts.length(); index++) {
            final JSONObject part = parts.optJSONObject(index);
            if (part != null) {
                builder.append(part.optString("text", part.optString("value", "")));
            }
        }
        return builder.toString().trim();
    }

    /**
     * The switch on a String throws NullPointerException when operationType is null, so callers
     * must pass a type.
     */
    String summarize(final String operationType, final JSONObject parameters) {
        final JSONObject params = parameters == null ? new JSONObject() : parameters;
        switch (operationType) {
            case "template.execute":
                return "Call template " + text(params, "templateId", "-") + optionalContinue(params);
            case "application.execute":
                return "Call application " + text(params, "applicationId", "-") + optionalContinue(params);
            case "console.write":
                return "Print message: " + shorten(text(params, "message", ""));
            case "variable.assign":
                return "Set " + text(params, "variableName", "variable") + " = "
                        + shorten(String.valueOf(unwrapped(params.opt("value"))));
            case "wait.duration":
                // Tries "duration", then "milliseconds", then "-"; for example
                // {"milliseconds":500} gives "Wait 500 ms".
                return "Wait " + text(params, "duration", text(params, "milliseconds", "-")) + " ms";
            case "android.app.launch":
                return "Launch Android package " + text(params, "packageName", text(params, "appPackage", "-"));
            case "android.element.get":
                return "Find element " + locator(params) + " -> " + text(params, "variableName", "-");
            case "android.element.getAll":
                return "Find elements " + locator(params) + " -> " + text(params, "variableName", "-");
            case "android.touch.tap":
                // Tap, long press and drag use their own key order, which puts "text" before "id",
                // unlike locator().
                return "Tap " + firstPresent(params, "element", "xpath", "text", "id", "target")
                        + " with mode " + text(params, "mode", "default");
            case "android.touch.longPress":
                return "Long press " + firstPresent(params, "element", "xpath", "text", "id", "target")
                        + " with mode " + text(params, "mode", "default");
            case "android.touch.drag":
                return "Drag " + firstPresent(params, "element", "xpath", "text", "id", "target")
                        + " to " + text(params, "endX", "-") + ", " + text(params, "endY", "-");
            case "android.press.enter":
                return "Press Enter on the focused input";
            case "android.element.input":
                return "Input " + shorten(text(params, "value", "")) + " into " + locator(params);
            case "ifelse":
                // For example
                // {"condition":"x>1","ifBranch":[{operationType...},{operationType...}]} gives "If
                // x>1, if=2 steps"; the else part is omitted because its key is absent.
                return "If " + text(params, "condition", "-") + branchSummary(params, "ifBranch", "if")
                        + branchSummary(params, "elseBranch", "else");
            case "trycatch":
                return "Try " + countOps(params.opt("tryBranch")) + " steps, catch "
                        + countOps(params.opt("catchBranch")) + " steps";
            case "for":
                return "For " + text(params, "variable", text(params, "variableName", "index"))
                        + " from " + text(params, "start", "0") + " to " + text(params, "end", "-");
            case "while":
                return "While " + text(params, "condition", "-");
            default:
                // Any type not listed above is described by its raw parameters.
                return compactParams(params);
        }
    }

    /**
     * Appended whenever the key exists, even when its value is JSON null, which prints as
     * "continueOnFailure=null".
     */
    private String optionalContinue(final JSONObject params) {
        if (!params.has("continueOnFailure")) {
            return "";
        }
        return ", continueOnFailure=" + unwrapped(params.opt("continueOnFailure"));
    }

    private String branchSummary(final JSONObject params, final String key, final String label) {
        if (!params.has(key)) {
            return "";
        }
        return ", " + label + "=" + countOps(params.opt(key)) + " steps";
    }

    private String locator(final JSONObject params) {
        return firstPresent(params, "element", "elementName", "xpath", "id", "text", "className", "contentDescription");
    }

    /**
     * Skips keys that are absent or JSON null and returns the first remaining value, unwrapped and
     * shortened; "-" when none match.
     */
    private String firstPresent(final JSONObject params, final String... names) {
        for (final String name : names) {
            if (params.has(name) && !params.isNull(name)) {
                return shorten(String.valueOf(unwrapped(params.opt(name))));
            }
        }
        return "-";
    }

    /**
     * Unlike firstPresent, the result is not shortened here; each case in summarize decides
     * whether to call shorten.
     */
    private String text(final JSONObject params, final String key, final String fallback) {
        if (!params.has(key) || params.isNull(key)) {
            return fallback;
        }
        final Object value = unwrapped(params.opt(key));
        return value == null ? fallback : String.valueOf(value);
    }

    /**
     * Strips one wrapper layer when the object has "value" plus either a "type" key or at most two
     * keys in total. For example {"type":"STRING","value":"a"} gives "a" and
     * {"value":1,"unit":"ms"} gives 1, but {"value":1,"a":2,"b":3} is returned as is.
     */
    private Object unwrapped(final Object value) {
        if (value instanceof JSONObject) {
            final JSONObject json = (JSONObject) value;
            if (json.has("value") && (json.has("type") || json.length() <= 2)) {
                return json.opt("value");
            }
        }
        return value;
    }

    /**
     * Counts only objects that carry "operationType". For example [{operationType:...}, "x", {}]
     * gives 1, a single such object gives 1, and anything else gives 0.
     */
    private int countOps(final Object value) {
        final Object raw = unwrapped(value);
        if (raw instanceof JSONArray) {
            final JSONArray array = (JSONArray) raw;
            int count = 0;
            for (int index = 0; index < array.length(); index++) {
                final Object item = array.opt(index);
                if (item instanceof JSONObject && ((JSONObject) item).has("operationType")) {
                    count++;
                }
            }
            return count;
        }
        if (raw instanceof JSONObject && ((JSONObject) raw).has("operationType")) {
            return 1;
        }
        return 0;
    }

    /**
     * Stops after three entries, in the iteration order of keys(); nested arrays or objects appear
     * by class name, e.g. "items=JSONArray".
     */
    private String compactParams(final JSONObject params) {
        final List<String> parts = new ArrayList<>();
        final Iterator<String> keys = params.keys();
        while (keys.hasNext() && parts.size() < 3) {
            final String key = keys.next();
            final Object value = unwrapped(params.opt(key));
            if (value instanceof JSONArray || value instanceof JSONObject) {
                parts.add(key + "=" + value.getClass().getSimpleName());
            } else {
                parts.add(key + "=" + shorten(String.valueOf(value)));
            }
        }
        return parts.isEmpty() ? "No parameters" : String.join(", ", parts);
    }

    /**
     * Scans for "{name}" placeholders, emitting the text between them as text parts. An unmatched
     * "{" and everything after it is kept literally. For example "Wait {duration} ms" with
     * {"duration":500} yields text "Wait ", a number chip "500", and text " ms". Past depth 4, the
     * whole template is emitted verbatim, so token configs whose templates refer to each other
     * stop recursing.
     */
    private JSONArray renderTemplate(
            final String template,
            final JSONObject tokenConfigs,
            final OperationTypeSchema schema,
            final JSONObject params,
            final int depth) {
        final JSONArray parts = new JSONArray();
        if (template == null || template.isEmpty()) {
            return parts;
        }
        if (depth > 4) {
            addTextPart(parts, template);
            return parts;
        }
        int cursor = 0;
        while (cursor < template.length()) {
            final int open = template.indexOf('{', cursor);
            if (open < 0) {
                addTextPart(parts, template.substring(cursor));
                break;
            }
            final int close = template.indexOf('}', open + 1);
            if (close < 0) {
                addTextPart(parts, template.substring(cursor));
                break;
            }
            addTextPart(parts, template.substring(cursor, open));
            // Trimmed, so "{ mode }" and "{mode}" resolve the same token.
            final String tokenName = template.substring(open + 1, close).trim();
            appendParts(parts, renderToken(tokenName, tokenConfigs, schema, params, depth + 1));
            cursor = close + 1;
        }
        return parts;
    }

    /**
     * Checks run in this order: the when/whenNonDefault gates, then "text", "template",
     * "countOps", and finally a parameter value. A nested template is passed the
     * already-incremented depth.
     */
    private JSONArray renderToken(
            final String tokenName,
            final JSONObject tokenConfigs,
            final OperationTypeSchema schema,
            final JSONObject params,
            final int depth) {
        final JSONArray parts = new JSONArray();
        final JSONObject config = tokenConfig(tokenName, tokenConfigs);
        if (!matchesConditions(config, schema, params)) {
            return parts;
        }
        if (config.has("text")) {
            addTextPart(parts, config.optString("text", ""));
            return parts;
        }
        if (config.has("template")) {
            return renderTemplate(config.optString("template", ""), tokenConfigs, schema, params, depth);
        }
        if (config.has("countOps")) {
            return renderCountToken(config, params);
        }
        final TokenValue tokenValue = resolveTokenValue(config, params);
        // A missing value yields no parts at all, so its prefix and suffix vanish with it.
        if (!tokenValue.present) {
            return parts;
        }
        addTextPart(parts, config.optString("prefix", ""));
        final String text = shorten(String.valueOf(tokenValue.value));
        final JSONObject part = new JSONObject()
                .put("type", "param")
                .put("name", tokenValue.name)
                .put("kind", config.optString("kind", inferKind(tokenValue.name, tokenValue.value)))
                .put("value", text)
                .put("text", text);
        parts.put(part);
        addTextPart(parts, config.optString("suffix", ""));
        return parts;
    }

    /**
     * Unlike value tokens, the count is emitted even when it is 0; only a blank "countOps" name
     * suppresses the token.
     */
    private JSONArray renderCountToken(final JSONObject config, final JSONObject params) {
        final JSONArray parts = new JSONArray();
        final String paramName = config.optString("countOps", "").trim();
        if (paramName.isEmpty()) {
            return parts;
        }
        addTextPart(parts, config.optString("prefix", ""));
        final String text = String.valueOf(countOps(params.opt(paramName)));
        final JSONObject part = new JSONObject()
                .put("type", "param")
                .put("name", paramName)
                .put("kind", "number")
                .put("value", text)
                .put("text", text);
        parts.put(part);
        addTextPart(parts, config.optString("suffix", ""));
        return parts;
    }

    /**
     * An object config is used as is, and a string config is an alias naming the parameter to
     * read. Otherwise the token name itself is the parameter name; e.g. tokens {"target":"xpath"}
     * make "{target}" show params.xpath.
     */
    private JSONObject tokenConfig(final String tokenName, final JSONObject tokenConfigs) {
        if (tokenConfigs != null) {
            final Object value = tokenConfigs.opt(tokenName);
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            if (value instanceof String) {
                return new JSONObject().put("param", value);
            }
        }
        return new JSONObject().put("param", tokenName);
    }

    /**
     * Both gates must pass, and a config with neither always matches.
     */
    private boolean matchesConditions(
            final JSONObject config,
            final OperationTypeSchema schema,
            final JSONObject params) {
        final JSONObject when = config.optJSONObject("when");
        if (when != null && !matchesWhen(when, params)) {
            return false;
        }
        if (config.has("whenNonDefault") && !isNonDefault(config, schema, params)) {
            return false;
        }
        return true;
    }

    /**
     * A blank "param" passes. "present":false requires the value to be absent and skips the
     * equality checks. Otherwise a meaningful value is required and is then tested with
     * valuesEqual against "equals" and "notEquals".
     */
    private boolean matchesWhen(final JSONObject when, final JSONObject params) {
        final String paramName = when.optString("param", "");
        if (paramName.isEmpty()) {
            return true;
        }
        final boolean present = hasMeaningfulValue(params.opt(paramName));
        if (when.has("present")) {
            final boolean expectedPresent = when.optBoolean("present");
            if (expectedPresent != present) {
                return false;
            }
            if (!expectedPresent) {
                return true;
            }
        }
        if (!present) {
            return false;
        }
        final Object actual = unwrapped(params.opt(paramName));
        if (when.has("equals") && !valuesEqual(actual, when.opt("equals"))) {
            return false;
        }
        if (when.has("notEquals") && valuesEqual(actual, when.opt("notEquals"))) {
            return false;
        }
        return true;
    }

    /**
     * The token is hidden when its parameter has no meaningful value. It is shown when the schema
     * knows no such parameter or no default. Otherwise it is shown only when the value differs: a
     * default of 1000 and a value "1000" compare equal, so the token is hidden.
     */
    private boolean isNonDefault(
            final JSONObject config,
            final OperationTypeSchema schema,
            final JSONObject params) {
        final String paramName = nonDefaultParamName(config, params);
        if (paramName.isEmpty() || !hasMeaningfulValue(params.opt(paramName))) {
            return false;
        }
        final OperationParameterSchema parameter = schema.getParameter(paramName);
        if (parameter == null || parameter.getDefaultValue() == null) {
            return true;
        }
        return !valuesEqual(unwrapped(params.opt(paramName)), parameter.getDefaultValue());
    }

    /**
     * A string names the parameter directly, and true reuses the token's own resolved parameter.
     * false or any other type yields "", which makes isNonDefault fail and hides the token.
     */
    private String nonDefaultParamName(final JSONObject config, final JSONObject params) {
        final Object raw = config.opt("whenNonDefault");
        if (raw instanceof String) {
            return ((String) raw).trim();
        }
        if (raw instanceof Boolean && (Boolean) raw) {
            final TokenValue tokenValue = resolveTokenValue(config, params);
            return tokenValue.present ? tokenValue.name : "";
        }
        return "";
    }

    /**
     * "param" takes precedence over "firstOf", and "firstOf" returns the first name whose value is
     * meaningful.
     */
    private TokenValue resolveTokenValue(final JSONObject config, final JSONObject params) {
        final String paramName = config.optString("param", "").trim();
        if (!paramName.isEmpty()) {
            return tokenValue(paramName, params);
        }
        final JSONArray firstOf = config.optJSONArray("firstOf");
        if (firstOf != null) {
            for (int index = 0; index < firstOf.length(); index++) {
                final TokenValue candidate = tokenValue(firstOf.optString(index, ""), params);
                if (candidate.present) {
                    return candidate;
                }
            }
        }
        return TokenValue.missing();
    }

    private TokenValue tokenValue(final String paramName, final JSONObject params) {
        if (paramName == null || paramName.trim().isEmpty()) {
            return TokenValue.missing();
        }
        final String name = paramName.trim();
        final Object value = params.opt(name);
        if (!hasMeaningfulValue(value)) {
            return TokenValue.missing();
        }
        return new TokenValue(name, unwrapped(value), true);
    }

    /**
     * Null, JSON null and blank strings after unwrapping are absent; false, 0 and empty arrays
     * still count as present.
     */
    private boolean hasMeaningfulValue(final Object value) {
        final Object raw = unwrapped(value);
        if (raw == null || raw == JSONObject.NULL) {
            return false;
        }
        return !(raw instanceof String) || !((String) raw).trim().isEmpty();
    }

    /**
     * Comparison tries booleans, then numbers, then string forms. So "TRUE" equals true, "1.0"
     * equals 1, and "1000" equals 1000. Two Java nulls match through the identity check, but null
     * never equals JSON null.
     */
    private boolean valuesEqual(final Object left, final Object right) {
        final Object leftValue = unwrapped(left);
        final Object rightValue = unwrapped(right);
        if (leftValue == rightValue) {
            return true;
        }
        if (leftValue == null || leftValue == JSONObject.NULL || rightValue == null
                || rightValue == JSONObject.NULL) {
            return false;
        }
        final Boolean boolA = parseBoolean(leftValue);
        final Boolean boolB = parseBoolean(rightValue);
        if (boolA != null && boolB != null) {
            return boolA.equals(boolB);
        }
        final Double numberA = parseNumber(leftValue);
        final Double numberB = parseNumber(rightValue);
        if (numberA != null && numberB != null) {
            return Double.compare(numberA, numberB) == 0;
        }
        return String.valueOf(leftValue).equals(String.valueOf(rightValue));
    }

    /**
     * Accepts real Booleans and the strings "true" or "false" in any case after trimming; anything
     * else yields null.
     */
    private Boolean parseBoolean(final Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        final String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Parses the trimmed string form with Double.valueOf, so "NaN" and "Infinity" also count as
     * numbers. Every non-numeric input, including ordinary text reaching valuesEqual or inferKind,
     * logs a WARNING before returning null.
     */
    private Double parseNumber(final Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.valueOf(String.valueOf(value).trim());
        } catch (final Exception error) {
            Logger.getLogger("OperationSummaryFormatter").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(error));
            return null;
        }
    }

    /**
     * The order of checks matters: a "${" value is an expression even when its name is "xpath". A
     * numeric value under a name containing "template" is reported as number, not template.
     */
    private String inferKind(final String name, final Object value) {
        final String lowerName = name == null ? "" : name.toLowerCase();
        final String text = value == null ? "" : String.valueOf(value).trim();
        if (text.startsWith("${")) {
            return "expression";
        }
        if (lowerName.contains("selector") || lowerName.contains("xpath")
                || lowerName.contains("locator") || "ref".equals(lowerName)) {
            return "locator";
        }
        if (parseBoolean(value) != null) {
            return "boolean";
        }
        if (parseNumber(value) != null) {
            return "number";
        }
        if (lowerName.contains("template")) {
            return "template";
        }
        return "value";
    }

    /**
     * Empty text is ignored. Text following a text part is merged into that previous object in
     * place, so consecutive text never produces adjacent text parts.
     */
    private void addTextPart(final JSONArray parts, final String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        final JSONObject previous = parts.length() == 0 ? null : parts.optJSONObject(parts.length() - 1);
        if (previous != null && "text".equals(previous.optString("type"))) {
            previous.put("text", previous.optString("text") + text);
            return;
        }
        parts.put(new JSONObject().put("type", "text").put("text", text));
    }

    /**
     * Text parts go through addTextPart so that text at the boundary joins the target's last run.
     * Other parts are copied through a string round trip, so the target holds its own objects.
     */
    private void appendParts(final JSONArray target, final JSONArray source) {
        if (source == null) {
            return;
        }
        for (int index = 0; index < source.length(); index++) {
            final JSONObject part = source.optJSONObject(index);
            if (part == null) {
                continue;
            }
            if ("text".equals(part.optString("type"))) {
                addTextPart(target, part.optString("text", ""));
            } else {
                target.put(new JSONObject(part.toString()));
            }
        }
    }

    /**
     * Newlines become spaces and the result is trimmed. Anything over 96 characters keeps its
     * first 93 plus "...", which is exactly 96.
     */
    private String shorten(final String text) {
        if (text == null) {
            return "";
        }
        final String normalized = text.replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.length() <= 96 ? normalized : normalized.substring(0, 93) + "...";
    }

    /**
     * Pairs a resolved parameter name with its unwrapped value. "present" separates a real hit
     * from missing(), whose name is "" and whose value is null.
     */
    private static final class TokenValue {
        private final String name;
        private final Object value;
        private final boolean present;

        private TokenValue(final String name, final Object value, final boolean present) {
            this.name = name;
            this.value = value;
            this.present = present;
        }

        private static TokenValue missing() {
            return new TokenValue("", null, false);
        }
    }
}
