/*
 * Reads the library's data files from the class path.
 */
package soltenix.interfaces.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Resources {

    private Resources() {
    }

    /** The resource's text, or null when the class path has no such resource. */
    static String text(String name) {
        try (InputStream in = Resources.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read resource " + name, e);
        }
    }

    /** A missing resource is a packaging fault and throws. */
    static JSONObject json(String name) {
        String text = text(name);
        if (text == null) {
            throw new IllegalStateException("Missing resource " + name);
        }
        return new JSONObject(text);
    }

    static JSONObject jsonOrEmpty(String name) {
        String text = text(name);
        return text == null ? new JSONObject() : new JSONObject(text);
    }
}
