/* Stands in for Tauri's Android runtime (app.tauri), which no registry here serves: only what the plugin calls. */
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
