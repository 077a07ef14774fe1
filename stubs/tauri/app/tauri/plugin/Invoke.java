/* Stands in for Tauri's Android runtime (app.tauri), which no registry here serves: only what the plugin calls. */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.function.BiConsumer;

/** One command call from the web layer: its arguments, and the one answer it gets. */
public class Invoke {
    /** The arguments' JSON text. */
    public final String c;
    /** Reads the arguments into an argument class. */
    public final Args d = new Args();
    /** Gets (data, null) for a reply, data null when there is none, or (null, message) for a rejection. */
    private final BiConsumer<JSObject, String> answer;

    public Invoke(String args, BiConsumer<JSObject, String> answer) {
        this.c = args == null || args.isEmpty() ? "{}" : args;
        this.answer = answer;
    }

    /** Answers with data. */
    public void d(JSObject data) {
        answer.accept(data, null);
    }

    /** Answers with no data. */
    public void c() {
        answer.accept(null, null);
    }

    /** Rejects with the message. */
    public void b(String message) {
        answer.accept(null, message == null ? "" : message);
    }

    /** Parses the arguments. */
    public <T> T a(Class<T> type) {
        return d.g(type, c);
    }

    public static final class Args {
        private static final ObjectMapper MAPPER = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        public <T> T g(Class<T> type, String json) {
            try {
                return MAPPER.readValue(json, type);
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid arguments: " + e.getMessage(), e);
            }
        }
    }
}
