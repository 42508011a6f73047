/*
 * Checks that ExpressionRename.rewrite renames only bare variable references and throws
 * IllegalArgumentException on any expression where it cannot tell what a name refers to.
 */
package soltenix.interfaces.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionRenameTest {

    /**
     * Both tests use this one rename, city to town.
     */
    private static final Map<String, String> CITY_TO_TOWN = Map.of("city", "town");

    @Test
    void renamesOnlyVariableReferences() {
        // The argument and the receiver before the dot are renamed. The member after the dot, the
        // quoted literal and the longer name city2 are left alone.
        assertEquals("string.length(town) > 0 && town.city == 'city' && city2 != nil",
                ExpressionRename.rewrite("string.length(city) > 0 && city.city == 'city' && city2 != nil", CITY_TO_TOWN));
        // A name followed by a call is kept.
        assertEquals("city(1) + town", ExpressionRename.rewrite("city(1) + city", CITY_TO_TOWN));
    }

    @Test
    void refusesWhereTheMeaningIsUnclear() {
        // These inputs are, in order: an unclosed quote, the target name already in use, a local
        // binding, a lambda that binds town, and interpolation inside a string.
        for (String expression : List.of("'open + city", "town + city", "let city = 1; city",
                "map(list, lambda(town) -> town end)", "\"#{city} now\"")) {
            // The expression is passed as the message, so a failure names the input that did not
            // throw.
            assertThrows(IllegalArgumentException.class, () -> ExpressionRename.rewrite(expression, CITY_TO_TOWN), expression);
        }
    }
}
