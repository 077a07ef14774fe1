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
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

public final class Host {
    /** How long a command may take before it counts as unanswered. */
    static final long ANSWER_BOUND_MS = 120_000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<Activity> controller;
    public final Activity activity;
    public final PgMobilePlugin plugin;
    /** Everything printed, one entry a line. */
    public final List<String> printed = new ArrayList<>();
    private final PrintStream out;
    private final Map<Notification, Boolean> shown = new IdentityHashMap<>();
    private ShadowActivity.PermissionsRequest lastRequest;
    /** "grant" or "deny": the answer to the next permission prompt. */
    private String permissionAnswer;

    public Host(PrintStream out) {
        this.out = out;
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        plugin = new PgMobilePlugin(activity);
        plugin.setEventListener((name, data) -> print("event " + name + " " + data));
        plugin.load(new WebView(activity));
        pump(() -> false, 0);
    }

    /** Runs one line of a command file and returns what it printed. */
    public String run(String line) {
        int from = printed.size();
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return "";
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "grant":
            case "deny":
                permissionAnswer = w[0];
                break;
            case "wait":
                pump(() -> false, Long.parseLong(rest.trim()));
                break;
            case "destroy":
                controller.pause().stop().destroy();
                plugin.onDestroy();
                pump(() -> false, 0);
                break;
            default:
                call(w[0], rest);
        }
        return String.join("\n", printed.subList(from, printed.size()));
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
            invoke.b(String.valueOf(e.getCause().getMessage()));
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
