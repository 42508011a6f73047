/*
 * Maps a requested locale tag to one the catalogs carry: "en" (the canonical data) and "de".
 */
package soltenix.interfaces.i18n;

import java.util.List;
import java.util.Locale;

public final class LocaleResolver {

    public static final String DEFAULT_LOCALE = "en";
    private static final List<String> SUPPORTED = List.of("en", "de");

    private LocaleResolver() {
    }

    /** "de-DE", "de_AT" and "DE" give "de"; null, blank or unsupported tags give "en". */
    public static String resolve(String tag) {
        if (tag == null || tag.isBlank()) {
            return DEFAULT_LOCALE;
        }
        String language = Locale.forLanguageTag(tag.trim().replace('_', '-')).getLanguage();
        return SUPPORTED.contains(language) ? language : DEFAULT_LOCALE;
    }
}
