/*
 * The example host: under Robolectric it does what Tauri's Android runtime does for the plugin
 * (builds the Activity, creates and loads PgMobilePlugin, routes each command to its @Command
 * method with an Invoke, forwards permission answers and the Activity's end) and plays the OS and
 * the user for the lines of a command file. It prints every reply, event, started activity and
 * posted notification.
 */
package app.midetro.pgmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibratorManager;
import android.webkit.WebView;

import app.midetro.pgmobile.devices.MidiKeyboard;
import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWifiInfo;

public final class Host {
    /** How long a command may take before it counts as unanswered. */
    static final long ANSWER_BOUND_MS = 120_000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<Activity> controller;
    public final Activity activity;
    public final PgMobilePlugin plugin;
    public final WebView webView;
    /** Everything printed, one entry a line. */
    public final List<String> printed = new ArrayList<>();
    private final PrintStream out;
    private final Map<Notification, Boolean> shown = new IdentityHashMap<>();
    /** The started services that run, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest lastRequest;
    /** "grant" or "deny": the answer to the next permission prompt. */
    private String permissionAnswer;
    private Object lastVibration;
    static final int WIFI_NET_ID = 100;
    /** The Improv devices in range, by address. */
    private final Map<String, ImprovDevice> bleDevices = new HashMap<>();

    public Host(PrintStream out) {
        this.out = out;
        MidiKeyboard.install(app);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        plugin = new PgMobilePlugin(activity);
        plugin.setEventListener((name, data) -> print("event " + name + " " + data));
        webView = new WebView(activity);
        // As Tauri's activity does, the page's WebView is the content.
        activity.setContentView(webView);
        plugin.load(webView);
        pump(() -> false, 0);
    }

    /** Runs one line of a command file and returns what it printed. */
    public String run(String line) {
        int from = printed.size();
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return "";
        String[] w = line.split("\\s+", 2);
        // $cache stands for the app's cache folder, whose path Robolectric picks.
        String rest = w.length > 1 ? w[1].replace("$cache", app.getCacheDir().getPath()) : "";
        switch (w[0]) {
            case "grant":
            case "deny":
                permissionAnswer = w[0];
                break;
            case "wait":
                pump(() -> false, Long.parseLong(rest.trim()));
                break;
            case "wifi-up":
            case "wifi-down":
                // Wi-Fi comes up or goes away: the registered network callbacks hear of it.
                Network network = ShadowNetwork.newInstance(WIFI_NET_ID);
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                    if (w[0].equals("wifi-up")) cb.onAvailable(network); else cb.onLost(network);
                }
                pump(() -> false, 0);
                break;
            case "wifi-ssid":
                // The SSID of the joined network, which Android reports in quotes.
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID("\"" + rest + "\"");
                shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
                break;
            case "battery":
                shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Integer.parseInt(rest.trim()));
                break;
            case "volume":
                ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                        .setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(rest.trim()), 0);
                break;
            case "ble-device": {
                // <address> <name> <rssi> <network SSID> <password> [auth]: an Improv device in range
                String[] a = rest.split("\\s+");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                bleDevices.put(a[0], new ImprovDevice(a[0], a[1], Integer.parseInt(a[2]), a[3], a[4],
                        a.length > 5 && a[5].equals("auth")));
                break;
            }
            case "press": {
                // <address> [afterMs]: presses the device's button, later if asked, so it can come
                // while the next command waits
                String[] a = rest.split("\\s+");
                new Handler(Looper.getMainLooper()).postDelayed(bleDevices.get(a[0])::press,
                        a.length > 1 ? Long.parseLong(a[1]) : 0);
                pump(() -> false, 0);
                break;
            }
            case "destroy":
                controller.pause().stop().destroy();
                plugin.onDestroy();
                pump(() -> false, 0);
                break;
            case "midi-plug":
            case "midi-unplug":
                MidiKeyboard.plug(w[0].equals("midi-plug"));
                pump(() -> false, 0);
                break;
            case "midi-send":
                MidiKeyboard.send(hexBytes(rest));
                break;
            case "stop-show": // The user presses Stop on the show notification.
                try {
                    shadowOf(services.get(ShowService.class.getName()).get()).getLastForegroundNotification().actions[0].actionIntent.send();
                } catch (Exception e) {
                    print("no show notification");
                }
                pump(() -> false, 0);
                break;
            case "open": // A file manager hands that file to OpenFileActivity.
                Robolectric.buildActivity(OpenFileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(rest)))).setup();
                pump(() -> false, 0);
                break;
            default:
                call(w[0], rest);
        }
        return String.join("\n", printed.subList(from, printed.size()));
    }

    /** "90 3C 64" as bytes. */
    static byte[] hexBytes(String hex) {
        String[] w = hex.trim().split("\\s+");
        byte[] bytes = new byte[w.length];
        for (int i = 0; i < w.length; i++) bytes[i] = (byte) Integer.parseInt(w[i], 16);
        return bytes;
    }

    /** Routes a command to its @Command method, as Tauri does, and waits for its answer. */
    public void call(String command, String args) {
        Method target = null;
        for (Method m : PgMobilePlugin.class.getMethods()) {
            if (m.getName().equals(command) && m.isAnnotationPresent(Command.class)) target = m;
        }
        if (target == null) {
            print("rejected " + command + " unknown command");
            return;
        }
        boolean[] answered = {false};
        Invoke invoke = new Invoke(args, (data, error) -> {
            answered[0] = true;
            print(error != null ? "rejected " + command + " " + error : "reply " + command + " " + data);
        });
        try {
            target.invoke(plugin, invoke);
        } catch (InvocationTargetException e) {
            invoke.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        pump(() -> answered[0], ANSWER_BOUND_MS);
        if (!answered[0]) print("no answer " + command);
    }

    /**
     * Runs the main looper, moving the clock on to each pending timer, until done says so or
     * boundMs has passed; with done never true, it lets exactly boundMs pass.
     */
    void pump(java.util.function.BooleanSupplier done, long boundMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + boundMs;
        while (true) {
            looper.idle();
            osStep();
            if (done.getAsBoolean()) return;
            Duration next = looper.getNextScheduledTaskTime();
            long now = SystemClock.uptimeMillis();
            if (next.isZero() || next.toMillis() > end) {
                if (end > now) looper.idleFor(end - now, TimeUnit.MILLISECONDS);
                looper.idle();
                osStep();
                return;
            }
            looper.idleFor(Math.max(0, next.toMillis() - now), TimeUnit.MILLISECONDS);
        }
    }

    /** What the OS does between two looper runs: answers prompts and shows what was started or posted. */
    private void osStep() {
        // Alarms whose time has come go off (RTC types count in Robolectric's wall time) and their broadcasts run.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.getTriggerAtMs() <= (a.getType() <= AlarmManager.RTC ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime())) shadowOf(am).fireAlarm(a);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != lastRequest && permissionAnswer != null) {
            lastRequest = request;
            if (permissionAnswer.equals("grant")) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
            }
            permissionAnswer = null;
            plugin.onRequestPermissionsResult(request.requestedPermissions);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // The permission prompt is answered above.
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) print("started " + started.getAction() + " " + started.getDataString() + " " + started.getExtras());
        }
        // The vibrator shows each vibration that it starts: a waveform's timings or a predefined effect.
        ShadowVibrator vibrator = shadowOf(((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator());
        Object vibration = vibrator.getVibrationAttributesFromLastVibration();
        if (vibration != lastVibration) {
            lastVibration = vibration;
            print("vibrated " + (vibrator.getMilliseconds() < 0 ? "effect " + vibrator.getEffectId() : Arrays.toString(vibrator.getPattern())));
        }
        // Creates, starts and destroys started services, so their lifecycle runs.
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            services.get(name).withIntent(service).startCommand(0, 1);
        }
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(service.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (shown.put(n, true) == null) {
                print("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    void print(String line) {
        printed.add(line);
        if (out != null) out.println(line);
    }
}
