/*
 * Sections group the top-level operations of a template for the reader. A section is opened by the
 * operation that carries the "section" key, and holds it and the operations after it up to the
 * next such operation. These rules keep the sections in place while operations are replaced,
 * inserted, copied, moved and deleted.
 */
package soltenix.automation.validation;

import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StepSections {

    public static final String KEY = "section";

    private StepSections() {
    }

    /** A replacement takes over the slot's section: it opens the section the old one opened, or none. */
    public static void inherit(JSONObject oldOperation, JSONObject newOperation) {
        if (oldOperation.has(KEY)) {
            newOperation.put(KEY, oldOperation.get(KEY));
        } else {
            newOperation.remove(KEY);
        }
    }

    /** True when the list's first operation opens a section. */
    public static boolean startsWithSection(JSONArray operations) {
        JSONObject first = operations == null ? null : operations.optJSONObject(0);
        return first != null && first.has(KEY);
    }

    /**
     * For a list that began with a section: operations that have come to stand before the first
     * opener join that section, so the section moves to the list's first operation.
     */
    public static void includeLeadingOperations(JSONArray operations) {
        JSONObject first = operations == null ? null : operations.optJSONObject(0);
        if (first == null || first.has(KEY)) {
            return;
        }
        for (int i = 1; i < operations.length(); i++) {
            JSONObject opener = operations.optJSONObject(i);
            if (opener != null && opener.has(KEY)) {
                first.put(KEY, opener.remove(KEY));
                return;
            }
        }
    }

    /** A copy never opens a section; the original keeps it. */
    public static JSONObject copyOperation(JSONObject operation) {
        JSONObject copy = new JSONObject(operation.toString());
        copy.remove(KEY);
        return copy;
    }

    /**
     * The operation at index is about to leave the list. If it opens a section, the next
     * operation, read through at, opens it instead, unless that one opens its own section; with no
     * next operation the section ends with it.
     */
    public static void handOver(JSONArray operations, int index, IntFunction<JSONObject> at) {
        JSONObject leaving = at.apply(index);
        if (leaving == null || !leaving.has(KEY)) {
            return;
        }
        Object section = leaving.remove(KEY);
        JSONObject next = index + 1 < operations.length() ? at.apply(index + 1) : null;
        if (next != null && !next.has(KEY)) {
            next.put(KEY, section);
        }
    }
}
