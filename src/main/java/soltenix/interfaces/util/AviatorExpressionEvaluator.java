/*
 * The expression engine behind "${...}" values: Aviator's shared instance.
 */
package soltenix.interfaces.util;

import com.googlecode.aviator.AviatorEvaluator;

public final class AviatorExpressionEvaluator {

    private AviatorExpressionEvaluator() {
    }

    /** True when Aviator's function table holds a function of that name, such as "string.length". */
    public static boolean functionExists(String name) {
        return name != null && AviatorEvaluator.getInstance().containsFunction(name);
    }

}
