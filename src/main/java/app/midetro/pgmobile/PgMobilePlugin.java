/*
 * Bridges a Tauri web layer to Android services. Each @Command method parses its arguments from an
 * Invoke, calls a platform API and answers with resolve or reject, while ongoing changes are
 * pushed to the page as events through trigger. load wires up the plugin: it registers the static
 * instance used by the companion, hands on any file from the launch intent, binds the process to
 * Wi-Fi, starts MIDI input and, on the UI thread, sets up edge-to-edge bars and an insets
 * listener. onDestroy undoes the instance, MIDI, multicast and Wi-Fi parts. Screen-on, multicast
 * lock, bound network and insets are instance state that status commands read back, while opened
 * file paths wait in a static queue shared with the companion.
 */
package app.midetro.pgmobile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.tauri.PermissionState;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Set;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.midetro.pgmobile.util.ListUtil;
import app.midetro.pgmobile.util.TextUtil;
import app.midetro.pgmobile.util.UnitResult;
import app.midetro.pgmobile.util.ValuePair;

/**
 * Tauri plugin exposing Android platform features (permissions, haptics, notifications, sharing,
 * BLE provisioning, MIDI input, system insets) to the web layer.
 */
@TauriPlugin(
        permissions = {
            @Permission(alias = "localNetwork", strings = {"android.permission.ACCESS_LOCAL_NETWORK"}),
            @Permission(alias = "nearbyWifi", strings = {"android.permission.NEARBY_WIFI_DEVICES"}),
            @Permission(
                    alias = "bluetooth",
                    strings = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
            ),
            @Permission(alias = "bluetoothLegacy", strings = {"android.permission.ACCESS_FINE_LOCATION"}),
            @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
        }
)
public final class PgMobilePlugin extends Plugin {

    // Static accessor object. Its instance and pendingFiles members are shared by every plugin
    // object, so other components can reach the live plugin and queue files.
    public static final Companion Companion = new Companion(null);

    // The live plugin. load sets it, and onDestroy clears it only from the same object. While it
    // is null, companion calls skip their events.
    private static PgMobilePlugin instance;
    // Opened file paths waiting for takeOpenFiles. Being static, it keeps paths delivered before
    // any plugin has loaded. The list object itself is the lock for every read and write.
    private static final List<String> pendingFiles = new ArrayList<>();

    // Created on first use through getBle and getMidi, each bound to the application context.
    private final Lazy<ImprovBle> ble;
    private final Lazy<MidiIn> midi;

    // Set by setMulticastLock when it creates and acquires a lock, and cleared by
    // releaseMulticast.
    private WifiManager.MulticastLock multicastLock;
    // Registered Wi-Fi request callback. Non-null means bindToWifi has registered and must not
    // register again until unbindWifi clears it.
    private ConnectivityManager.NetworkCallback wifiCallback;
    // Network the process is currently bound to, or null. It is written from the connectivity
    // callbacks and read by platformStatus and unbindWifi, hence volatile.
    volatile Network boundNetwork;
    // WebView received in load. It is the target for the inset CSS script and the preferred view
    // for haptic feedback, and it is null before load.
    private WebView webViewRef;
    // Screen-on wish from setKeepScreenOn, kept apart from show mode so that ending a show does
    // not clear a flag the user still wants.
    private boolean keepScreenOn;
    // Last insets in dp, in the order top, bottom, left, right, keyboard. The array is replaced
    // whole and never changed in place, and readers copy the reference once, so each read sees one
    // consistent set.
    private volatile double[] insets;
    // Permission groups reported by report and requested by default in requestAppPermissions, in
    // this order.
    private final String[] groups;
    private final Activity activity;

    public PgMobilePlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        // Deferred, so no Bluetooth or MIDI object is built until a command or load first needs
        // one.
        this.ble = LazyKt.lazy(() -> ble_delegate$lambda$0(this));
        this.midi = LazyKt.lazy(() -> midi_delegate$lambda$2(this));
        // All five insets stay zero until the first window insets arrive.
        this.insets = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
        this.groups = new String[]{"localNetwork", "nearbyWifi", "bluetooth", "notifications"};
    }

    private static final ImprovBle ble_delegate$lambda$0(PgMobilePlugin plugin) {
        return new ImprovBle(plugin.getCtx());
    }

    private static final MidiIn midi_delegate$lambda$2(PgMobilePlugin plugin) {
        // Every event MidiIn reports is forwarded unchanged to the web layer as a plugin event.
        return new MidiIn(plugin.getCtx(), (event, data) -> midi_delegate$lambda$2$lambda$1(plugin, (String) event, (JSObject) data));
    }

    // The getClass calls throw NullPointerException on a null event name or payload before trigger
    // runs.
    private static final UnitResult midi_delegate$lambda$2$lambda$1(PgMobilePlugin plugin, String event, JSObject data) {
        event.getClass();
        data.getClass();
        plugin.trigger(event, data);
        return UnitResult.INSTANCE;
    }

    // Runs after the notification permission dialog and answers the waiting notifyRequest call
    // with a fresh notification report.
    @PermissionCallback
    private final void notifyPermissionDone(Invoke invoke) {
        invoke.resolve(notifyReport());
    }

    // Runs after the dialog started by requestAppPermissions and answers with the per-group
    // report.
    @PermissionCallback
    private final void permissionsDone(Invoke invoke) {
        invoke.resolve(report());
    }

    // Maps a group name to the permission aliases that apply on this API level. Only bluetooth
    // expands to two candidates, bluetooth and bluetoothLegacy, and exactly one of them passes
    // applicable on any SDK_INT: on API 30 the result is [bluetoothLegacy], on 31 and up
    // [bluetooth]. An unknown name gives an empty list, because applicable rejects it.
    private final List<String> aliasesFor(String group) {
        Iterable candidates;
        if (Intrinsics.areEqual(group, "bluetooth")) {
            String[] elements = {"bluetooth", "bluetoothLegacy"};
            candidates = ListUtil.listOf(elements);
        } else {
            candidates = ListUtil.singletonList(group);
        }
        ArrayList aliases = new ArrayList();
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            boolean predicate = applicable((String) element);
            if (predicate) {
                aliases.add(element);
            }
        }
        return aliases;
    }

    // API thresholds per alias, and any alias not listed counts as not applicable. Example: on API
    // 32, nearbyWifi and notifications are false while bluetooth is true.
    private final boolean applicable(String alias) {
        switch (alias) {
            case "nearbyWifi":
                return Build.VERSION.SDK_INT >= 33;
            case "localNetwork":
                return Build.VERSION.SDK_INT >= 37;
            case "notifications":
                return Build.VERSION.SDK_INT >= 33;
            case "bluetooth":
                return Build.VERSION.SDK_INT >= 31;
            case "bluetoothLegacy":
                return Build.VERSION.SDK_INT < 31;
            default:
                break;
        }
        return false;
    }

    // Builds {states:{group:status}} for every group. A group with no applicable alias is
    // not-required. Otherwise each alias state is read, with null counted as PROMPT, and the
    // status ranks all granted first, then any denied, then any prompt-with-rationale, then
    // prompt. Example: nearbyWifi on API 33 in state PROMPT_WITH_RATIONALE reports
    // prompt-with-rationale, while on API 32 it reports not-required.
    private final JSObject report() {
        String status;
        JSObject groupsObj = new JSObject();
        for (String group : this.groups) {
            List aliases = aliasesFor(group);
            if (aliases.isEmpty()) {
                status = "not-required";
            } else {
                Iterable<String> iterable = aliases;
                Collection destination = new ArrayList(aliases.size());
                for (String alias : iterable) {
                    PermissionState state = getPermissionState(alias);
                    if (state == null) {
                        state = PermissionState.PROMPT;
                    }
                    destination.add(state);
                }
                List states = (List) destination;

                boolean allGranted = true;
                for (Object state : states) {
                    if (state != PermissionState.GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    status = "granted";
                } else if (states.contains(PermissionState.DENIED)) {
                    status = "denied";
                } else if (states.contains(PermissionState.PROMPT_WITH_RATIONALE)) {
                    status = "prompt-with-rationale";
                } else {
                    status = "prompt";
                }
            }
            groupsObj.put(group, status);
        }
        JSObject out = new JSObject();
        out.put("states", groupsObj);
        return out;
    }

    // Builds the notification status. Below the notifications API level the permission is
    // not-required. Otherwise the alias state goes through WhenMappings, where GRANTED, DENIED and
    // PROMPT_WITH_RATIONALE become 1, 2 and 3, and any other state, or null, reports prompt.
    // enabled and scheduled come from Reminders, and supported is always true.
    private final JSObject notifyReport() {
        String status;
        if (!applicable("notifications")) {
            status = "not-required";
        } else {
            PermissionState state = getPermissionState("notifications");
            if (state == null) {
                status = "prompt";
            } else {
                int i = WhenMappings.$EnumSwitchMapping$0[state.ordinal()];
                if (i == 1) {
                    status = "granted";
                } else if (i == 2) {
                    status = "denied";
                } else if (i == 3) {
                    status = "prompt-with-rationale";
                } else {
                    status = "prompt";
                }
            }
        }
        JSObject out = new JSObject();
        out.put("supported", true);
        out.put("permission", status);
        Reminders reminders = Reminders.INSTANCE;
        out.put("enabled", reminders.enabled(getCtx()));
        out.put("scheduled", reminders.pending(getCtx()).size());
        return out;
    }

    // All system-service lookups and the lazy helpers go through the activity's application
    // context.
    private final Context getCtx() {
        Context context = this.activity.getApplicationContext();
        context.getClass();
        return context;
    }

    private final ConnectivityManager connectivity() {
        // getClass throws NullPointerException if the service lookup returns null, before the cast
        // runs.
        Object service = getCtx().getSystemService("connectivity");
        service.getClass();
        return (ConnectivityManager) service;
    }

    private final WifiManager wifi() {
        Object service = getCtx().getSystemService("wifi");
        service.getClass();
        return (WifiManager) service;
    }

    // Requests a Wi-Fi network and binds the whole process to it
    // when it comes up. It returns early while a callback is registered, so repeated calls never
    // register twice. If requestNetwork throws, the field stays null and a later call can try
    // again.
    private final void bindToWifi() {
        if (this.wifiCallback != null) {
            return;
        }
        ConnectivityManager manager = connectivity();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                network.getClass();
                boolean bound = false;
                try {
                    // After a successful bind, new sockets of the process go over this network. A
                    // thrown error counts as not bound.
                    bound = manager.bindProcessToNetwork(network);
                } catch (Exception e) {
                }

                PgMobilePlugin plugin = PgMobilePlugin.this;
                // Only a successful bind is remembered, so onLost and unbindWifi undo only a
                // binding that really exists. The available event still fires, with bound false,
                // when the bind failed.
                plugin.boundNetwork = (bound) ? network : null;
                plugin.emitWifi(bound, "available");
            }

            @Override
            public void onLost(Network network) {
                network.getClass();
                // Losing some other Wi-Fi network is ignored. Only the bound one triggers
                // unbinding and a lost event.
                boolean equal = Intrinsics.areEqual(PgMobilePlugin.this.boundNetwork, network);
                if (equal) {
                    try {
                        manager.bindProcessToNetwork(null);
                    } catch (Exception e) {
                    }

                    PgMobilePlugin plugin = PgMobilePlugin.this;
                    plugin.boundNetwork = null;
                    plugin.emitWifi(false, "lost");
                }
            }
        };
        try {
            // Asks for any network with Wi-Fi transport. The registration stays in force, and its
            // callbacks can fire repeatedly, until unbindWifi unregisters it.
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            manager.requestNetwork(request, callback);
            // Stored only after requestNetwork returns, which lets a later call's early return
            // tell a registered request from a failed one.
            this.wifiCallback = callback;
        } catch (Exception e) {
            this.wifiCallback = null;
        }
    }

    // Reverses bindToWifi. It unregisters the request, clears the callback so a later bindToWifi
    // can register again, and resets the process binding only if one was made. A second call with
    // nothing registered does nothing.
    private final void unbindWifi() {
        ConnectivityManager.NetworkCallback netCallback = this.wifiCallback;
        if (netCallback != null) {
            try {
                connectivity().unregisterNetworkCallback(netCallback);
            } catch (Exception e) {
            }
        }
        this.wifiCallback = null;
        boolean hasBound = this.boundNetwork != null;
        if (hasBound) {
            try {
                connectivity().bindProcessToNetwork(null);
            } catch (Exception e) {
            }

            this.boundNetwork = null;
        }
    }

    // Sends a wifiNetwork event with {bound, reason}, where reason is available or lost. Errors
    // from trigger are dropped so they never escape into the connectivity callback.
    final void emitWifi(boolean bound, String reason) {
        JSObject payload = new JSObject();
        payload.put("bound", bound);
        payload.put("reason", reason);
        try {
            trigger("wifiNetwork", payload);
        } catch (Exception e) {
        }
    }

    // Runs once the WebView is attached. The instance is registered before any launch-intent file
    // is delivered, so deliverFile can both queue the path and fire openFile on this plugin. The
    // system-bar and inset setup touch the window, so they are posted to the UI thread.
    @Override
    public void load(WebView webView) {
        webView.getClass();
        Companion.setInstance(this);
        String path = OpenFileActivity.Companion.consume(this.activity.getIntent(), this.activity);
        if (path != null) {
            Companion.deliverFile(path);
        }
        bindToWifi();
        this.webViewRef = webView;
        Reminders.INSTANCE.ensureChannel(getCtx());
        // Reading the lazy value here creates MidiIn with the plugin's event forwarder, then
        // starts it.
        getMidi().start();
        this.activity.runOnUiThread(() -> load$lambda$4(this));
    }

    private static final void load$lambda$4(PgMobilePlugin plugin) {
        plugin.setupSystemBars();
        plugin.watchInsets();
    }

    // A file sent to the running activity takes the same route as one in the launch intent: it is
    // queued and announced.
    @Override
    public void onNewIntent(Intent intent) {
        intent.getClass();
        String path = OpenFileActivity.Companion.consume(intent, this.activity);
        if (path != null) {
            Companion.deliverFile(path);
        }
    }

    // Releases the lock only if it is currently held, then forgets it. With no lock this just
    // leaves the field null.
    private final void releaseMulticast() {
        WifiManager.MulticastLock lock = this.multicastLock;
        boolean held = lock != null && lock.isHeld();
        if (held) {
            lock.release();
        }
        this.multicastLock = null;
    }

    // Clears the static instance only if it still points here, so a newer plugin that has already
    // replaced it stays registered. It then stops MIDI, releases multicast and undoes the Wi-Fi
    // binding.
    @Override
    public void onDestroy() {
        PgMobilePlugin myInstance = Companion.getInstance();
        if (myInstance == this) {
            Companion.setInstance(null);
        }
        getMidi().stop();
        releaseMulticast();
        unbindWifi();
    }

    // Plays haptics through the vibrator when view feedback is missing or refused, and does
    // nothing if the device has no vibrator. On API 29 and up, a kind with a predefined effect
    // plays it and returns. Every other case plays a waveform chosen by kind.
    private final void vibrateFallback(String kind) {
        Vibrator vibrator = vibrator();
        boolean hasVib = vibrator != null && vibrator.hasVibrator();
        if (hasVib) {
            if (Build.VERSION.SDK_INT >= 29) {
                int predId = -1;
                // String switch in two steps: the hash picks a case and equals confirms the kind.
                // Kinds absent here, such as warning and error, keep predId at -1 and go on to the
                // waveform.
                switch (kind.hashCode()) {
                    case -1867169789:
                        if (kind.equals("success")) predId = 1;
                        break;
                    case -1715965556:
                        if (kind.equals("selection")) predId = 2;
                        break;
                    case -1078030475:
                        if (kind.equals("medium")) predId = 0;
                        break;
                    case 99152071:
                        if (kind.equals("heavy")) predId = 5;
                        break;
                    case 102970646:
                        if (kind.equals("light")) predId = 2;
                        break;
                    case 108511787:
                        if (kind.equals("rigid")) predId = 5;
                        break;
                }
                boolean hasPred = predId >= 0;
                if (hasPred) {
                    vibrator.vibrate(VibrationEffect.createPredefined(predId));
                    return;
                }
            }

            long[] timings;
            int[] amps;
            // Timings and amplitudes pair up per segment, starting with an off segment of
            // timings[0]. Example: error plays three 60 ms pulses at amplitude 255 with 70 ms
            // gaps, 320 ms in all. A case whose equals check fails falls through the later checks
            // and ends at default. Light also lands there below API 29 and gets one 10 ms pulse at
            // amplitude 90.
            switch (kind.hashCode()) {
                case -1867169789:
                    if (kind.equals("success")) {
                        long[] t = {0, 18, 60, 18};
                        int[] a = {0, 140, 0, 200};
                        timings = t;
                        amps = a;
                        break;
                    }
                case -1078030475:
                    if (kind.equals("medium")) {
                        long[] t = {0, 20};
                        int[] a = {0, 170};
                        timings = t;
                        amps = a;
                        break;
                    }
                case 96784904:
                    if (kind.equals("error")) {
                        long[] t = {0, 60, 70, 60, 70, 60};
                        int[] a = {0, 255, 0, 255, 0, 255};
                        timings = t;
                        amps = a;
                        break;
                    }
                case 99152071:
                    if (kind.equals("heavy")) {
                        long[] t = {0, 35};
                        int[] a = {0, 255};
                        timings = t;
                        amps = a;
                        break;
                    }
                case 108511787:
                    if (kind.equals("rigid")) {
                        long[] t = {0, 35};
                        int[] a = {0, 255};
                        timings = t;
                        amps = a;
                        break;
                    }
                case 1124446108:
                    if (kind.equals("warning")) {
                        long[] t = {0, 40, 90, 40};
                        int[] a = {0, 180, 0, 180};
                        timings = t;
                        amps = a;
                        break;
                    }
                default:
                    long[] t = {0, 10};
                    int[] a = {0, 90};
                    timings = t;
                    amps = a;
                    break;
            }

            ValuePair pattern = new ValuePair(timings, amps);
            // Repeat index -1 plays the waveform once, without looping.
            VibrationEffect effect = VibrationEffect.createWaveform((long[]) pattern.first, (int[]) pattern.second, -1);
            vibrator.vibrate(effect);
        }
    }

    // Uses the default vibrator from VibratorManager on API 31 and up, and the older vibrator
    // service below that. Any failure, including a missing service, returns null.
    private final Vibrator vibrator() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                Object service = getCtx().getSystemService("vibrator_manager");
                service.getClass();
                Vibrator result = ((VibratorManager) service).getDefaultVibrator();
                return result;
            }
            Object service2 = getCtx().getSystemService("vibrator");
            service2.getClass();
            Vibrator result2 = (Vibrator) service2;
            return result2;
        } catch (Exception e) {
            return null;
        }
    }

    // Draws the app behind transparent status and navigation bars. It turns off decor fitting,
    // makes the bar colours transparent, disables contrast scrims on API 29 and up, and sets bar
    // icons for a dark background. It must run on the UI thread. Failures are ignored, so steps
    // before a failing one stay applied.
    private final void setupSystemBars() {
        Window window;
        WindowInsetsControllerCompat controller;
        try {
            window = this.activity.getWindow();
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(0);
            window.setNavigationBarColor(0);
            if (Build.VERSION.SDK_INT >= 29) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
            controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
        } catch (Exception e) {
        }
    }

    // Reads the insets reference once, so all five fields come from the same array even if the
    // listener swaps in a new one meanwhile.
    private final JSObject insetsObject() {
        double[] values = this.insets;
        JSObject json = new JSObject();
        json.put("top", values[0]);
        json.put("bottom", values[1]);
        json.put("left", values[2]);
        json.put("right", values[3]);
        json.put("keyboard", values[4]);
        return json;
    }

    // Pushes the current insets two ways: as the CSS variables --pg-inset-* and --pg-keyboard on
    // the root element, and as an insets event. Values are concatenated as Java doubles, so 24 dp
    // becomes '24.0px'. The script does nothing when the document has no root element yet.
    private final void publishInsets() {
        double[] values = this.insets;
        String script = "(function(){var s=document.documentElement&&document.documentElement.style;if(!s)return;"
                + "s.setProperty('--pg-inset-top','" + values[0] + "px');"
                + "s.setProperty('--pg-inset-bottom','" + values[1] + "px');"
                + "s.setProperty('--pg-inset-left','" + values[2] + "px');"
                + "s.setProperty('--pg-inset-right','" + values[3] + "px');"
                + "s.setProperty('--pg-keyboard','" + values[4] + "px');"
                + "})();";
        // WebView calls must run on the UI thread, so the script is posted there. A null
        // webViewRef before load skips it.
        this.activity.runOnUiThread(() -> publishInsets$lambda$7(this, script));
        try {
            trigger("insets", insetsObject());
        } catch (Exception e) {
        }
    }

    private static final void publishInsets$lambda$7(PgMobilePlugin plugin, String script) {
        try {
            WebView webView = plugin.webViewRef;
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        } catch (Exception e) {
        }
    }

    // Installs the inset listener on the decor view and asks for an immediate dispatch, so the
    // first values arrive without waiting for a layout change.
    private final void watchInsets() {
        View decor = this.activity.getWindow().getDecorView();
        decor.getClass();
        ViewCompat.setOnApplyWindowInsetsListener(decor, (view, windowInsets) -> watchInsets$lambda$6(this, view, windowInsets));
        ViewCompat.requestApplyInsets(decor);
    }

    // Converts pixel insets to dp and publishes them only when at least one of the five values
    // changed. bars covers both the system bars and the display cutout. The keyboard value is the
    // IME bottom minus the bar bottom, clamped at 0. Example: density 3, bars.bottom 120 px and
    // ime.bottom 900 px give bottom 40 dp and keyboard 260 dp. With the keyboard hidden,
    // ime.bottom is 0 and the negative difference clamps to 0.
    private static final WindowInsetsCompat watchInsets$lambda$6(PgMobilePlugin plugin, View view, WindowInsetsCompat windowInsets) {
        view.getClass();
        windowInsets.getClass();
        double density = view.getResources().getDisplayMetrics().density;
        // A zero, negative or NaN density falls back to 1, so the values are then raw pixels and
        // no division by zero happens.
        if (!(density > 0.0)) {
            density = 1.0;
        }
        Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        bars.getClass();
        Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        ime.getClass();
        // top, bottom, left, right in dp, then the keyboard height above the bottom bar
        double[] values = {bars.top / density, bars.bottom / density, bars.left / density, bars.right / density,
                Math.max(0.0, (ime.bottom - bars.bottom) / density)};
        if (!Arrays.equals(values, plugin.insets)) {
            plugin.insets = values;
            plugin.publishInsets();
        }
        // Passing the insets on to the default handling keeps the decor view's own inset
        // processing intact.
        return ViewCompat.onApplyWindowInsets(view, windowInsets);
    }

    // Adds device readiness fields to out. Each probe has its own try, so a failing service only
    // drops its own fields. Only dnd gets a value, unknown, when its probe fails.
    private final void putShowReadiness(JSObject out) {
        int filter;
        try {
            Object service = getCtx().getSystemService("notification");
            service.getClass();
            filter = ((NotificationManager) service).getCurrentInterruptionFilter();
            String dndName;
            switch (filter) {
                case 1:
                    dndName = "off";
                    break;
                case 2:
                    dndName = "priority";
                    break;
                case 3:
                    dndName = "none";
                    break;
                case 4:
                    dndName = "alarms";
                    break;
                default:
                    dndName = "unknown";
                    break;
            }
            out.put("dnd", dndName);
        } catch (Exception e) {
            out.put("dnd", "unknown");
        }

        try {
            Object service = getCtx().getSystemService("keyguard");
            service.getClass();
            out.put("screenLockSecure", ((KeyguardManager) service).isDeviceSecure());
        } catch (Exception e) {
        }

        try {
            Object service = getCtx().getSystemService("power");
            service.getClass();
            out.put("powerSave", ((PowerManager) service).isPowerSaveMode());
        } catch (Exception e) {
        }

        try {
            Object service = getCtx().getSystemService("batterymanager");
            service.getClass();
            BatteryManager batteryManager = (BatteryManager) service;
            // The value is treated as a charge percentage, and anything outside 0..100 leaves
            // phoneBatteryPct out. phoneCharging is still reported.
            int battery = batteryManager.getIntProperty(4);
            boolean knownBattery = battery >= 0 && battery < 101;

            if (knownBattery) {
                out.put("phoneBatteryPct", battery);
            }
            out.put("phoneCharging", batteryManager.isCharging());
        } catch (Exception e) {
        }

        try {
            Object service = getCtx().getSystemService("audio");
            service.getClass();
            AudioManager audioManager = (AudioManager) service;
            AudioDeviceInfo[] outputs = audioManager.getDevices(2);
            outputs.getClass();

            Collection outputTypes = new ArrayList(outputs.length);
            AudioDeviceInfo[] arr = outputs;
            for (AudioDeviceInfo device : arr) {
                outputTypes.add(device.getType());
            }

            // Output device types are first deduplicated, then matched in priority order:
            // bluetooth types, then wired, then USB, then HDMI, and speaker when none match.
            // Example: a device with both a wired headset and a Bluetooth output attached reports
            // bluetooth.
            Set activeTypes = new LinkedHashSet(outputTypes);
            String route = "speaker";

            Set set = activeTypes;
            boolean hasBt = !set.isEmpty() && set.contains(8) || !set.isEmpty() && set.contains(26) || !set.isEmpty() && set.contains(27);
            if (hasBt) {
                route = "bluetooth";
            } else {
                Set set2 = activeTypes;
                boolean hasWired = !set2.isEmpty() && set2.contains(4) || !set2.isEmpty() && set2.contains(3) || !set2.isEmpty() && set2.contains(5) || !set2.isEmpty() && set2.contains(6);
                if (hasWired) {
                    route = "wired";
                } else {
                    Set set3 = activeTypes;
                    boolean hasUsb = !set3.isEmpty() && set3.contains(11) || !set3.isEmpty() && set3.contains(22) || !set3.isEmpty() && set3.contains(12);
                    if (hasUsb) {
                        route = "usb";
                    } else {
                        Set set4 = activeTypes;
                        boolean hasHdmi = !set4.isEmpty() && set4.contains(9);
                        if (hasHdmi) {
                            route = "hdmi";
                        }
                    }
                }
            }

            out.put("audioRoute", route);
            int max = audioManager.getStreamMaxVolume(3);
            boolean hasMaxVol = max > 0;
            if (hasMaxVol) {
                // Integer percent of the media stream. Example: volume 7 of max 15 gives 700/15 =
                // 46. A max of 0 skips the field, so there is no division by zero.
                out.put("mediaVolumePct", (audioManager.getStreamVolume(3) * 100) / max);
            }
        } catch (Exception e) {
        }
    }

    // Reports a snapshot of platform and show state. multicastLock is true when this plugin holds
    // its lock or show mode is running, and wifiLock and wakeLock simply mirror show mode.
    // wifiSsid is added only when a usable name could be read.
    @Command
    public final void platformStatus(Invoke invoke) {
        invoke.getClass();
        JSObject out = new JSObject();
        out.put("platform", "android");
        out.put("osVersion", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");

        ShowService.Companion showCompanion = ShowService.Companion;
        boolean running = showCompanion.getRunning();
        out.put("showMode", running);

        WifiManager.MulticastLock lock = this.multicastLock;
        boolean hasMulticast = (lock != null && lock.isHeld()) || showCompanion.getRunning();
        out.put("multicastLock", hasMulticast);

        out.put("wifiLock", showCompanion.getRunning());
        out.put("wakeLock", showCompanion.getRunning());

        boolean batteryExempt = batteryExempt();
        out.put("batteryExempt", batteryExempt);

        out.put("keepScreenOn", this.keepScreenOn);
        out.put("audioSession", "AAudio");

        Network network = this.boundNetwork;
        boolean bound = network != null;
        out.put("wifiBound", bound);

        String ssid = null;
        try {
            WifiInfo info = wifi().getConnectionInfo();
            if (info != null) {
                String raw = info.getSSID();
                if (raw != null) {
                    // The SSID is reported wrapped in quotes; strip them from both ends.
                    int start = 0;
                    int end = raw.length() - 1;
                    // Example: "\"Stage\"" becomes Stage. A raw value of just two quotes ends with
                    // start 2 and end 1, which gives an empty string, and that is skipped like the
                    // unknown-SSID placeholder.
                    while (start <= end && raw.charAt(start) == '"') {
                        start++;
                    }
                    while (end >= start && raw.charAt(end) == '"') {
                        end--;
                    }
                    String trimmed = raw.substring(start, end + 1);
                    if (trimmed.length() > 0 && !trimmed.equals("<unknown ssid>")) {
                        ssid = trimmed;
                    }
                }
            }
        } catch (Exception e) {
        }
        if (ssid != null) {
            out.put("wifiSsid", ssid);
        }
        putShowReadiness(out);
        invoke.resolve(out);
    }

    // Stores the wish, then applies the window flag on the UI thread. The call resolves before the
    // flag is actually set.
    @Command
    public final void setKeepScreenOn(Invoke invoke) {
        invoke.getClass();
        boolean enabled = invoke.parseArgs(BoolArgs.class).getValue();
        this.keepScreenOn = enabled;
        this.activity.runOnUiThread(() -> setKeepScreenOn$lambda$31(enabled, this));
        invoke.resolve();
    }

    private static final void setKeepScreenOn$lambda$31(boolean enabled, PgMobilePlugin plugin) {
        if (enabled) {
            plugin.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        plugin.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // On enable, creates and acquires one discovery lock, or does nothing if a lock already
    // exists. On disable, releases it. Reference counting is off, so a single release fully frees
    // the lock.
    @Command
    public final void setMulticastLock(Invoke invoke) {
        invoke.getClass();
        boolean enabled = invoke.parseArgs(BoolArgs.class).getValue();
        if (enabled) {
            boolean hasLock = this.multicastLock != null;
            if (!hasLock) {
                WifiManager manager = wifi();
                WifiManager.MulticastLock lock = manager.createMulticastLock("stagelink:discovery");
                lock.setReferenceCounted(false);
                lock.acquire();
                this.multicastLock = lock;
            }
        } else {
            releaseMulticast();
        }
        invoke.resolve();
    }

    private final MidiIn getMidi() {
        return this.midi.getValue();
    }

    private final ImprovBle getBle() {
        return this.ble.getValue();
    }

    // Makes sure the reminder channel exists first. The permission dialog is shown only when the
    // permission applies and is not yet granted, and notifyPermissionDone then answers. Otherwise
    // the report is returned right away.
    @Command
    public final void notifyRequest(Invoke invoke) {
        invoke.getClass();
        Reminders.INSTANCE.ensureChannel(getCtx());
        boolean needsPrompt = applicable("notifications") && getPermissionState("notifications") != PermissionState.GRANTED;
        if (needsPrompt) {
            requestPermissionForAliases(new String[]{"notifications"}, invoke, "notifyPermissionDone");
        } else {
            invoke.resolve(notifyReport());
        }
    }

    // Schedules reminders from the arguments. A null list counts as empty, items with an empty id
    // are dropped, and an empty url is passed as null. The reply's scheduled count is whatever
    // Reminders.schedule returns, not the number of items sent.
    @Command
    public final void notifySchedule(Invoke invoke) {
        invoke.getClass();
        Reminders reminders = Reminders.INSTANCE;
        ReminderArg[] items = invoke.parseArgs(ScheduleArgs.class).getReminders();
        if (items == null) {
            ReminderArg[] none = new ReminderArg[0];
            items = none;
        }

        ArrayList validItems = new ArrayList();
        ReminderArg[] sourceArgs = items;
        int len = sourceArgs.length;
        for (int i = 0; i < len; i++) {
            ReminderArg item = sourceArgs[i];
            if (item.getId().length() > 0) {
                validItems.add(item);
            }
        }

        List args = validItems;
        ArrayList mapped = new ArrayList(args.size());
        Iterator it = args.iterator();
        while (it.hasNext()) {
            ReminderArg item = (ReminderArg) it.next();
            String id = item.getId();
            long atTime = (long) item.getAtMs();
            String title = item.getTitle();
            String body = item.getBody();
            String targetUrl = item.getUrl();

            boolean validUrl = targetUrl != null && targetUrl.length() > 0;
            if (!validUrl) {
                targetUrl = null;
            }

            Reminder spec = new Reminder(id, atTime, title, body, targetUrl);
            mapped.add(spec);
        }

        reminders.ensureChannel(getCtx());
        int scheduled = Reminders.INSTANCE.schedule(getCtx(), mapped);

        JSObject out = new JSObject();
        out.put("scheduled", scheduled);
        invoke.resolve(out);
    }

    // Cancels through Reminders and reports 0 scheduled without querying again.
    @Command
    public final void notifyCancelAll(Invoke invoke) {
        invoke.getClass();
        Reminders.INSTANCE.cancelAll(getCtx());
        JSObject out = new JSObject();
        out.put("scheduled", 0);
        invoke.resolve(out);
    }

    @Command
    public final void notifyStatus(Invoke invoke) {
        invoke.getClass();
        invoke.resolve(notifyReport());
    }

    // True when the app's package is exempt from battery optimisations.
    private final boolean batteryExempt() {
        Object service = getCtx().getSystemService("power");
        service.getClass();
        return ((PowerManager) service).isIgnoringBatteryOptimizations(getCtx().getPackageName());
    }

    // Returns true at once if the app is already exempt. Otherwise it opens the per-app exemption
    // request, or the general optimisation list if that cannot start. The reported value is read
    // right after startActivity returns, before the user has answered, so it is normally still
    // false.
    @Command
    public final void requestBatteryExemption(Invoke invoke) {
        invoke.getClass();
        JSObject out = new JSObject();
        boolean alreadyExempt = batteryExempt();
        if (alreadyExempt) {
            out.put("value", true);
            invoke.resolve(out);
        } else {
            try {
                Uri uri = Uri.parse("package:" + getCtx().getPackageName());
                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", uri);
                this.activity.startActivity(intent);
            } catch (Exception e) {
                Intent fallback = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                this.activity.startActivity(fallback);
            }

            out.put("value", batteryExempt());
            invoke.resolve(out);
        }
    }

    // Unknown or missing page names open this app's details screen, as does any failure to start
    // the chosen screen.
    @Command
    public final void openSystemSettings(Invoke invoke) {
        invoke.getClass();
        PageArgs page = invoke.parseArgs(PageArgs.class);
        String target = null;
        switch (page.getPage()) {
            case "battery":
                target = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
                break;
            case "security":
                target = "android.settings.SECURITY_SETTINGS";
                break;
            case "wifi":
                target = "android.settings.WIFI_SETTINGS";
                break;
            case "sound":
                target = "android.settings.SOUND_SETTINGS";
                break;
            case "dnd":
                target = "android.settings.ZEN_MODE_PRIORITY_SETTINGS";
                break;
        }

        try {
            Intent intent;
            if (target != null) {
                intent = new Intent(target);
            } else {
                Uri uri = Uri.fromParts("package", this.activity.getPackageName(), null);
                intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
            }
            // NEW_TASK lets the settings screen start in a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(intent);
        } catch (Exception e) {
            Uri fallbackUri = Uri.fromParts("package", this.activity.getPackageName(), null);
            Intent fallback = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", fallbackUri);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(fallback);
        }

        invoke.resolve();
    }

    // Requests the permissions of the named groups, or of every group when the list is null or
    // empty. Names without an applicable alias add nothing, and aliases already granted are
    // filtered out. If nothing is left, the report returns at once; otherwise permissionsDone
    // answers after the dialog. Example: on API 30, asking for notifications and bluetooth
    // requests only bluetoothLegacy, and only if it is not yet granted.
    @Command
    public final void requestAppPermissions(Invoke invoke) {
        String[] names;
        PermArgs args = invoke.parseArgs(PermArgs.class);
        String[] groupNames = args.getPermissions();
        if (groupNames != null) {
            if (groupNames.length == 0) {
                groupNames = null;
            }
            if (groupNames == null) {
                groupNames = this.groups;
            }
        } else {
            groupNames = this.groups;
        }

        names = groupNames;
        ArrayList aliases = new ArrayList();
        String[] arr = names;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            String name = arr[i];
            aliases.addAll(aliasesFor(name));
        }

        ArrayList filtered = new ArrayList();
        Iterator it = aliases.iterator();
        while (it.hasNext()) {
            Object alias = it.next();
            PermissionState state = getPermissionState((String) alias);
            boolean notGranted = state != PermissionState.GRANTED;
            if (notGranted) {
                filtered.add(alias);
            }
        }

        aliases = filtered;
        boolean needsRequest = !aliases.isEmpty();
        if (needsRequest) {
            String[] request = new String[aliases.size()];
            request = (String[]) aliases.toArray(request);
            requestPermissionForAliases(request, invoke, "permissionsDone");
        } else {
            invoke.resolve(report());
        }
    }

    // Scans for devices for timeoutMs. The callback rejects with the error text, or resolves
    // {devices:[...]} with the device objects in the order reported.
    @Command
    public final void bleScan(final Invoke invoke) {
        invoke.getClass();
        ScanArgs args = invoke.parseArgs(ScanArgs.class);
        int timeoutMs = args.getTimeoutMs();
        ImprovBle ble = getBle();
        ble.scan(timeoutMs, (devices, error) -> bleScan$lambda$44(invoke, (List) devices, (String) error));
    }

    private static final UnitResult bleScan$lambda$44(Invoke invoke, List devices, String error) {
        devices.getClass();
        if (error != null) {
            invoke.reject(error);
        } else {
            JSArray array = new JSArray();
            for (JSObject device : (List<JSObject>) devices) {
                array.put(device);
            }
            JSObject reply = new JSObject();
            reply.put("devices", array);
            invoke.resolve(reply);
        }
        return UnitResult.INSTANCE;
    }

    // Asks the device with this id to identify itself. It resolves empty on success and rejects
    // with the error text otherwise.
    @Command
    public final void bleIdentify(final Invoke invoke) {
        invoke.getClass();
        IdArgs args = invoke.parseArgs(IdArgs.class);
        String id = args.getId();
        getBle().identify(id, error -> bleIdentify$lambda$46(invoke, (String) error));
    }

    private static final UnitResult bleIdentify$lambda$46(Invoke invoke, String error) {
        if (error == null) {
            invoke.resolve();
        } else {
            invoke.reject(error);
        }
        return UnitResult.INSTANCE;
    }

    // Sends Wi-Fi credentials and a name to the device. Whatever object the callback reports is
    // passed back, so this command only ever resolves.
    @Command
    public final void bleProvision(final Invoke invoke) {
        invoke.getClass();
        ProvisionArgs args = invoke.parseArgs(ProvisionArgs.class);
        String id = args.getId();
        String ssid = args.getSsid();
        String password = args.getPassword();
        String name = args.getName();
        int timeoutMs = args.getTimeoutMs();
        ImprovBle ble = getBle();
        ble.provision(id, ssid, password, name, timeoutMs, result -> bleProvision$lambda$45(invoke, (JSObject) result));
    }

    private static final UnitResult bleProvision$lambda$45(Invoke invoke, JSObject result) {
        result.getClass();
        invoke.resolve(result);
        return UnitResult.INSTANCE;
    }

    // Resolves with the device list object built by MidiIn.
    @Command
    public final void midiDevices(Invoke invoke) {
        invoke.getClass();
        invoke.resolve(getMidi().list());
    }

    // Opens the MIDI device with this id. A missing result that comes without an error message is
    // rejected with a fixed text.
    @Command
    public final void midiOpen(final Invoke invoke) {
        invoke.getClass();
        MidiOpenArgs args = invoke.parseArgs(MidiOpenArgs.class);
        String id = args.getId();
        getMidi().open(id, (result, error) -> midiOpen$lambda$30(invoke, (JSObject) result, (String) error));
    }

    private static final UnitResult midiOpen$lambda$30(Invoke invoke, JSObject result, String error) {
        if (error == null && result != null) {
            invoke.resolve(result);
        } else {
            invoke.reject(error == null ? "MIDI open failed" : error);
        }
        return UnitResult.INSTANCE;
    }

    // Asks Play for update info. Any failure, whether thrown here or reported by the task, answers
    // supported false and available false.
    @Command
    public final void checkAppUpdate(final Invoke invoke) {
        invoke.getClass();
        try {
            AppUpdateManagerFactory.create(getCtx()).getAppUpdateInfo().addOnCompleteListener(task -> checkAppUpdate$lambda$12(invoke, task));
        } catch (Exception e) {
            checkAppUpdate$unsupported(invoke);
        }
    }

    // available is true only for UPDATE_AVAILABLE. stalenessDays is added only when Play reports
    // one.
    private static final void checkAppUpdate$lambda$12(Invoke invoke, Task task) {
        task.getClass();
        if (!task.isSuccessful()) {
            checkAppUpdate$unsupported(invoke);
            return;
        }
        AppUpdateInfo info = (AppUpdateInfo) task.getResult();
        JSObject out = new JSObject();
        out.put("supported", true);
        out.put("available", info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE);
        out.put("versionCode", info.availableVersionCode());
        Number stalenessDays = info.clientVersionStalenessDays();
        if (stalenessDays != null) {
            out.put("stalenessDays", stalenessDays.intValue());
        }
        out.put("immediateAllowed", info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
        out.put("flexibleAllowed", info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
        invoke.resolve(out);
    }

    // Re-pushes the CSS variables and the insets event, then returns the same values, so a page
    // that loaded late can catch up.
    @Command
    public final void safeAreaInsets(Invoke invoke) {
        invoke.getClass();
        publishInsets();
        JSObject out = insetsObject();
        invoke.resolve(out);
    }

    // Opens the Play listing through the market scheme and falls back to the web listing. If both
    // fail, it still resolves without an error.
    @Command
    public final void openStorePage(Invoke invoke) {
        invoke.getClass();
        String packageName = this.activity.getPackageName();
        try {
            String uriStr = "market://details?id=" + packageName;
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uriStr));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(intent);
        } catch (Exception e) {
            try {
                String fallbackUrl = "https://play.google.com/store/apps/details?id=" + packageName;
                Intent fallback = new Intent("android.intent.action.VIEW", Uri.parse(fallbackUrl));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.activity.startActivity(fallback);
            } catch (Exception e2) {
            }
        }

        invoke.resolve();
    }

    // Composes a message. With a non-blank email, a mailto SENDTO intent reaches mail apps only.
    // If that cannot start, a plain-text SEND chooser follows, still carrying the address. shared
    // true means an activity was started, not that anything was sent.
    @Command
    public final void share(Invoke invoke) {
        Intent chooser;
        invoke.getClass();
        ShareArgs args = invoke.parseArgs(ShareArgs.class);
        JSObject reply = new JSObject();

        String emailAddress = args.getEmail();
        boolean hasEmail = emailAddress != null && !TextUtil.isBlank(emailAddress);
        String email = (hasEmail) ? emailAddress : null;

        if (email != null) {
            try {
                Intent mailIntent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
                mailIntent.putExtra("android.intent.extra.EMAIL", new String[]{email});

                String subject = args.getSubject();
                if (subject != null) {
                    mailIntent.putExtra("android.intent.extra.SUBJECT", subject);
                }

                mailIntent.putExtra("android.intent.extra.TEXT", args.getText());
                mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.activity.startActivity(mailIntent);

                reply.put("shared", true);
                invoke.resolve(reply);
                return;
            } catch (Exception e) {
            }
        }

        try {
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");

            if (email != null) {
                sendIntent.putExtra("android.intent.extra.EMAIL", new String[]{email});
            }

            String subject = args.getSubject();
            if (subject != null) {
                sendIntent.putExtra("android.intent.extra.SUBJECT", subject);
            }

            sendIntent.putExtra("android.intent.extra.TEXT", args.getText());

            String title = args.getTitle();
            // The chooser title falls back to the subject. When both are null, the chooser uses
            // its default title.
            if (title == null) {
                title = args.getSubject();
            }

            chooser = Intent.createChooser(sendIntent, title);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(chooser);

            reply.put("shared", true);
        } catch (Exception e2) {
            reply.put("shared", false);
        }

        invoke.resolve(reply);
    }

    // Shares a file through a content URI from the FileProvider under packageName +
    // '.fileprovider'. That authority must match the provider declared for the app, and the path
    // must lie under one of its configured roots, or getUriForFile throws and the reply is shared
    // false.
    @Command
    public final void shareFile(Invoke invoke) {
        invoke.getClass();
        ShareFileArgs args = invoke.parseArgs(ShareFileArgs.class);
        JSObject reply = new JSObject();
        try {
            File file = new File(args.getPath());
            String authority = this.activity.getPackageName() + ".fileprovider";

            Uri uri = FileProvider.getUriForFile(this.activity, authority, file);

            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType(args.getMime());
            sendIntent.putExtra("android.intent.extra.STREAM", uri);

            String title = args.getTitle();
            if (title != null) {
                sendIntent.putExtra("android.intent.extra.TITLE", title);
            }

            String clipLabel = args.getTitle();
            if (clipLabel == null) {
                clipLabel = file.getName();
            }

            // With the URI also in ClipData, the read grant reaches the app picked in the chooser,
            // and the chooser carries that same grant.
            ClipData clip = ClipData.newRawUri(clipLabel, uri);
            sendIntent.setClipData(clip);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String chooserTitle = args.getTitle();
            Intent chooser = Intent.createChooser(sendIntent, chooserTitle);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.activity.startActivity(chooser);

            reply.put("shared", true);
        } catch (Exception e) {
            reply.put("shared", false);
        }

        invoke.resolve(reply);
    }

    // Starts or stops the foreground show service, then updates the screen-on flag on the UI
    // thread. Any exception from the service call rejects with its message.
    @Command
    public final void setShowMode(Invoke invoke) {
        invoke.getClass();
        ShowModeArgs args = invoke.parseArgs(ShowModeArgs.class);
        try {
            boolean active = args.getActive();
            if (active) {
                ShowService.Companion.start(getCtx(), args.getTitle(), args.getText());
            } else {
                ShowService.Companion.stop(getCtx());
            }

            this.activity.runOnUiThread(() -> setShowMode$lambda$34(args, this));
            invoke.resolve();
        } catch (Exception e) {
            invoke.reject("show mode: " + e.getMessage());
        }
    }

    private static final void setShowMode$lambda$34(ShowModeArgs args, PgMobilePlugin plugin) {
        // Keep the screen on while a show runs or the user asked for it explicitly.
        if (!args.getActive() && !plugin.keepScreenOn) {
            plugin.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        plugin.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Sends the whole task to the background without finishing it. true allows this even when the
    // activity is not the task root.
    @Command
    public final void moveToBackground(Invoke invoke) {
        invoke.getClass();
        this.activity.moveTaskToBack(true);
        invoke.resolve();
    }

    // Parses the kind, then plays feedback on the UI thread, where view haptics must run.
    @Command
    public final void haptic(Invoke invoke) {
        invoke.getClass();
        HapticArgs args = invoke.parseArgs(HapticArgs.class);
        String kind = args.getKind();
        this.activity.runOnUiThread(() -> haptic$lambda$8(this, kind, invoke));
    }

    private static final void haptic$lambda$8(PgMobilePlugin plugin, String kind, Invoke invoke) {
        // 3 is the feedback used for any kind not named in the switch.
        Integer feedback = 3;
        try {
            View view = plugin.webViewRef;
            if (view == null) {
                view = plugin.activity.getWindow().getDecorView();
            }
            switch (kind) {
                case "success":
                    // Below API 30, success and error have no view constant and go straight to the
                    // vibrator. warning always does.
                    feedback = Build.VERSION.SDK_INT >= 30 ? 16 : null;
                    break;
                case "selection":
                    feedback = Build.VERSION.SDK_INT >= 27 ? 9 : 4;
                    break;
                case "medium":
                    feedback = 1;
                    break;
                case "error":
                    feedback = Build.VERSION.SDK_INT >= 30 ? 17 : null;
                    break;
                case "heavy":
                    feedback = 0;
                    break;
                case "rigid":
                    feedback = 0;
                    break;
                case "warning":
                    feedback = null;
                    break;
                default:
                    break;
            }
            // Fall back to the vibrator when no view feedback fits or the view refused it.
            if (feedback == null || !view.performHapticFeedback(feedback.intValue())) {
                plugin.vibrateFallback(kind);
            }
        } catch (Exception e) {
        }
        // Resolves whether or not any feedback played. A null kind throws in the switch, and that
        // is caught here too.
        invoke.resolve();
    }

    // Copies and clears every queued path in one locked step, so each path is handed out once even
    // if deliverFile runs at the same time.
    @Command
    public final void takeOpenFiles(Invoke invoke) {
        invoke.getClass();
        JSArray paths = new JSArray();
        List list = pendingFiles;
        synchronized (list) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String path = (String) it.next();
                paths.put(path);
            }

            List listRef = pendingFiles;
            listRef.clear();
        }

        JSObject reply = new JSObject();
        reply.put("paths", paths);
        invoke.resolve(reply);
    }

    // Starts the in-app review flow with the application context, or with the activity if that is
    // null. Every path resolves with an available flag, and any failure reports false.
    @Command
    public final void requestReview(Invoke invoke) {
        invoke.getClass();
        try {
            Context base = this.activity;
            Context app = base.getApplicationContext();
            if (app == null) {
                app = base;
            }

            ReviewManager manager = ReviewManagerFactory.create(app);

            manager.requestReviewFlow().addOnCompleteListener(task -> requestReview$lambda$10(manager, this, invoke, task));
        } catch (Exception e) {
            requestReview$done(invoke, false);
        }
    }

    private static final void requestReview$lambda$10(ReviewManager manager, PgMobilePlugin plugin, Invoke invoke, Task task) {
        task.getClass();
        if (!task.isSuccessful()) {
            requestReview$done(invoke, false);
            return;
        }
        try {
            Activity activity = plugin.activity;
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(flow -> requestReview$lambda$10$lambda$9(invoke, flow));
        } catch (Exception e) {
            requestReview$done(invoke, false);
        }
    }

    // Reports available as true once the launch flow completes, whatever that task's outcome.
    private static final void requestReview$lambda$10$lambda$9(Invoke invoke, Task task) {
        task.getClass();
        requestReview$done(invoke, true);
    }

    private static final void requestReview$done(Invoke invoke, boolean available) {
        JSObject out = new JSObject();
        out.put("available", available);
        invoke.resolve(out);
    }

    private static final void checkAppUpdate$unsupported(Invoke invoke) {
        JSObject out = new JSObject();
        out.put("supported", false);
        out.put("available", false);
        invoke.resolve(out);
    }

    // Static side of the plugin, used by other Android components to reach the live instance and
    // the shared file queue.
    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final PgMobilePlugin getInstance() {
            return PgMobilePlugin.instance;
        }

        public final void setInstance(PgMobilePlugin value) {
            PgMobilePlugin.instance = value;
        }

        /**
         * Fires showStopRequested on the live plugin. Returns false when no plugin is loaded, so
         * the caller knows nobody received it.
         */
        public final boolean requestShowStop() {
            PgMobilePlugin active = getInstance();
            if (active == null) {
                return false;
            }
            JSObject payload = new JSObject();
            active.trigger("showStopRequested", payload);
            return true;
        }

        /**
         * Returns the shared list itself, not a copy. Callers must hold its lock while using it.
         */
        public final List<String> getPendingFiles() {
            return PgMobilePlugin.pendingFiles;
        }

        /**
         * Queues a path once, skipping one already waiting, then announces it to the live plugin
         * if there is one. Because the path is queued first, a page not yet listening can still
         * collect it with takeOpenFiles. A listening page gets both the event and the queued
         * entry.
         */
        public final void deliverFile(String path) {
            path.getClass();
            // Locks the same list object that takeOpenFiles locks.
            synchronized (getPendingFiles()) {
                List queue = PgMobilePlugin.Companion.getPendingFiles();
                boolean exists = queue.contains(path);
                if (!exists) {
                    queue.add(path);
                }
            }

            PgMobilePlugin active = getInstance();
            if (active != null) {
                JSObject payload = new JSObject();
                payload.put("path", path);
                active.trigger("openFile", payload);
            }
        }

        private Companion() {
        }
    }

    // Lookup from PermissionState ordinal to the case numbers that notifyReport switches on:
    // GRANTED 1, DENIED 2, PROMPT_WITH_RATIONALE 3, and every other state 0. Each entry has its
    // own catch, so a missing constant leaves only its own slot at 0.
    public static final class WhenMappings {
        public static final int[] $EnumSwitchMapping$0;

        static {
            int[] result = new int[PermissionState.values().length];
            try {
                result[PermissionState.GRANTED.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }

            try {
                result[PermissionState.DENIED.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }

            try {
                result[PermissionState.PROMPT_WITH_RATIONALE.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }

            $EnumSwitchMapping$0 = result;
        }
    }
}
