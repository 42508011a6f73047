/*
 * Renders a JSON source for saving. Where the source still equals the file's text when both are
 * parsed, the text is kept byte for byte; otherwise the source is printed with the indentation the
 * file used (two spaces for a new or flat file) and a trailing newline.
 */
package soltenix.workbench.core.edit;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonSourceWriter {

    private JsonSourceWriter() {
    }

    public static String write(JSONObject source, String baseText) {
        if (baseText != null) {
            try {
                if (new JSONObject(baseText).similar(source)) {
                    return baseText;
                }
            } catch (JSONException e) {
                // A base text that no longer parses is simply replaced.
            }
        }
        String indent = indentation(baseText);
        if (indent.startsWith("\t")) {
            // org.json indents with spaces; one space per level is turned into one tab.
            return source.toString(1).replaceAll("(?m)^ +", "").isEmpty() ? "" : tabs(source.toString(1)) + "\n";
        }
        return source.toString(indent.length()) + "\n";
    }

    /** The leading whitespace of the first indented line, or two spaces. */
    private static String indentation(String text) {
        if (text != null) {
            for (String line : text.split("\\R")) {
                String lead = line.substring(0, line.length() - line.stripLeading().length());
                if (!lead.isEmpty() && !line.isBlank()) {
                    return lead.startsWith("\t") ? "\t" : lead.replace("\t", "");
                }
            }
        }
        return "  ";
    }

    private static String tabs(String text) {
        StringBuilder result = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            int spaces = line.length() - line.stripLeading().length();
            result.append(result.length() == 0 ? "" : "\n").append("\t".repeat(spaces)).append(line.substring(spaces));
        }
        return result.toString();
    }
}
