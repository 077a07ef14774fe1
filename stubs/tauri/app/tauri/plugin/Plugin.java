/* Stands in for Tauri's Android runtime (app.tauri), which no registry here serves: only what the plugin calls. */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import app.tauri.PermissionState;
import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/** Base of a plugin: the host calls load, onNewIntent and onDestroy, and receives its events. */
public abstract class Plugin {
    private final Activity activity;
    /** Android permissions asked for before, so a refusal reads as DENIED rather than PROMPT. */
    private final Set<String> asked = new HashSet<>();
    private BiConsumer<String, JSObject> events;
    private Invoke pendingInvoke;
    private String pendingCallback;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    public void load(WebView webView) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onDestroy() {
    }

    /** Where the host receives the plugin's events. */
    public void setEventListener(BiConsumer<String, JSObject> events) {
        this.events = events;
    }

    public void trigger(String event, JSObject data) {
        if (events != null) events.accept(event, data);
    }

    /** The state of an alias of the plugin's @TauriPlugin permissions; null for an unknown alias. */
    public PermissionState getPermissionState(String alias) {
        String[] strings = permissionStrings(alias);
        if (strings == null) return null;
        PermissionState result = PermissionState.GRANTED;
        for (String p : strings) {
            if (activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) continue;
            if (asked.contains(p)) return PermissionState.DENIED;
            result = activity.shouldShowRequestPermissionRationale(p)
                    ? PermissionState.PROMPT_WITH_RATIONALE : PermissionState.PROMPT;
        }
        return result;
    }

    /** Asks the Activity for the aliases' permissions; the answer calls the @PermissionCallback method named. */
    public void requestPermissionForAliases(String[] aliases, Invoke invoke, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (String alias : aliases) {
            String[] strings = permissionStrings(alias);
            if (strings != null) for (String p : strings) permissions.add(p);
        }
        pendingInvoke = invoke;
        pendingCallback = callbackName;
        activity.requestPermissions(permissions.toArray(new String[0]), 0);
    }

    /** The Activity's answer to the last request, handed on by the host. */
    public void onRequestPermissionsResult(String[] permissions) {
        Invoke invoke = pendingInvoke;
        String callback = pendingCallback;
        pendingInvoke = null;
        pendingCallback = null;
        for (String p : permissions) asked.add(p);
        if (invoke == null) return;
        try {
            Method m = getClass().getDeclaredMethod(callback, Invoke.class);
            m.setAccessible(true);
            m.invoke(this, invoke);
        } catch (Exception e) {
            invoke.reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }

    private String[] permissionStrings(String alias) {
        TauriPlugin plugin = getClass().getAnnotation(TauriPlugin.class);
        if (plugin == null) return null;
        for (Permission p : plugin.permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        return null;
    }
}
