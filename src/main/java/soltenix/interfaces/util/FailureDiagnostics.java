/*
 * Describes a failure on one line for the logs: the exception class and message, then each cause
 * in turn.
 */
package soltenix.interfaces.util;

import java.util.IdentityHashMap;
import java.util.Map;

public final class FailureDiagnostics {

    private FailureDiagnostics() {
    }

    /**
     * For example "IllegalStateException: save failed; caused by IOException: disk full". A cause
     * seen before ends the chain, so a cyclic chain still returns.
     */
    public static String describe(Throwable failure) {
        if (failure == null) {
            return "no failure";
        }
        StringBuilder text = new StringBuilder();
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        for (Throwable current = failure; current != null && seen.put(current, Boolean.TRUE) == null;
                current = current.getCause()) {
            if (current != failure) {
                text.append("; caused by ");
            }
            text.append(current.getClass().getSimpleName());
            if (current.getMessage() != null) {
                text.append(": ").append(current.getMessage().replace('\n', ' ').replace('\r', ' '));
            }
        }
        return text.toString();
    }
}
