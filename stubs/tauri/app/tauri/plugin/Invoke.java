/* Stands in for Tauri's Android runtime (app.tauri), which no registry here serves: only what the plugin calls. */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.function.BiConsumer;

/** One command call from the web layer: its arguments, and the one answer it gets. */
public class Invoke {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The arguments' JSON text. */
    private final String argsJson;
    /** Gets (data, null) for a reply, data null when there is none, or (null, message) for a rejection. */
    private final BiConsumer<JSObject, String> answer;

    public Invoke(String args, BiConsumer<JSObject, String> answer) {
        this.argsJson = args == null || args.isEmpty() ? "{}" : args;
        this.answer = answer;
    }

    /** Answers with data. */
    public void resolve(JSObject data) {
        answer.accept(data, null);
    }

    /** Answers with no data. */
    public void resolve() {
        answer.accept(null, null);
    }

    /** Rejects with the message. */
    public void reject(String message) {
        answer.accept(null, message == null ? "" : message);
    }

    /** Reads the arguments into an argument class. */
    public <T> T parseArgs(Class<T> type) {
        try {
            return MAPPER.readValue(argsJson, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid arguments: " + e.getMessage(), e);
        }
    }
}
