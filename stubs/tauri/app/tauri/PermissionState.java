/* Stands in for Tauri's Android runtime (app.tauri), which no registry here serves: only what the plugin calls. */
package app.tauri;

public enum PermissionState {
    GRANTED, DENIED, PROMPT, PROMPT_WITH_RATIONALE
}
