/*
 * Runs the plugin's platform commands through a fresh Host in each test: Wi-Fi binding, insets in
 * dp, status fields, and audio routes. It also covers screen-on and multicast, battery and
 * settings pages, permission reports by API level, store and share intents, haptics, and cleanup
 * on destroy. Robolectric shadows supply the state of the system services. onApi runs a line as if
 * on an older API level and then restores the real one.
 */
package app.midetro.pgmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class PlatformTest {
    private Host h;

    @Before
    public void start() {
        // Each test starts from its own Host, so permissions, locks and bindings set by one test
        // are not seen by the next.
        h = new Host(null);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Runs a command with the API level set to sdk, as on an older phone. */
    private String onApi(int sdk, String line) {
        int real = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is overwritten by reflection.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            return h.run(line);
        } finally {
            // Restored in finally, so a line that throws cannot leave later code on the wrong
            // level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }

    @Test
    public void loadBindsToWifiAndSetsUpTheBars() {
        // The plugin binds to the Wi-Fi network once it is available and gives 'available' as the
        // reason.
        assertTrue(h.run("wifi-up").contains("event wifiNetwork {\"bound\":true,\"reason\":\"available\"}"));
        assertTrue(h.run("platformStatus {}").contains("\"wifiBound\":true"));
        // Losing another network leaves the binding.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(connectivity()).getNetworkCallbacks()) {
            // Delivered to every registered callback, so whichever one tracks Wi-Fi sees it.
            cb.onLost(ShadowNetwork.newInstance(7));
        }
        assertTrue(h.run("platformStatus {}").contains("\"wifiBound\":true"));
        // Losing the bound network itself unbinds and reports 'lost'.
        assertTrue(h.run("wifi-down").contains("event wifiNetwork {\"bound\":false,\"reason\":\"lost\"}"));
        // A color of 0 is fully transparent, and no contrast scrim is forced on the navigation
        // bar.
        assertEquals(0, h.activity.getWindow().getStatusBarColor());
        assertFalse(h.activity.getWindow().isNavigationBarContrastEnforced());
    }

    @Test
    public void insetsArePublishedInDpWithTheKeyboardAboveTheBar() {
        View decor = h.activity.getWindow().getDecorView();
        // Insets in pixels: bars of 96 at the top and 48 at the bottom, and a keyboard 900 from
        // the bottom.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900)).build());
        // At density 3, 96/3 = 32 and 48/3 = 16. The keyboard counts only above the bar: (900 -
        // 48)/3 = 284.
        assertTrue(h.printed.contains("event insets {\"top\":32,\"bottom\":16,\"left\":0,\"right\":0,\"keyboard\":284}"));
        // The latest insets are kept for safeAreaInsets to reply with.
        assertTrue(h.run("safeAreaInsets {}").contains("reply safeAreaInsets {\"top\":32,"));
        // An IME inset under the bar gives no keyboard.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 30)).build());
        // 30 - 48 is below zero, so the keyboard is reported as 0.
        assertTrue(h.printed.get(h.printed.size() - 1).endsWith("\"keyboard\":0}"));
    }

    @Test
    public void platformStatusReportsTheStateGiven() {
        h.run("wifi-ssid Stage");
        h.run("battery 57");
        h.run("volume 7");
        String out = h.run("platformStatus {}");
        // With no external outputs set, the route is the speaker.
        assertTrue(out, out.contains("\"wifiSsid\":\"Stage\"") && out.contains("\"phoneBatteryPct\":57")
                && out.contains("\"mediaVolumePct\":46") && out.contains("\"audioRoute\":\"speaker\""));
        h.run("wifi-ssid <unknown ssid>");
        // The placeholder '<unknown ssid>' is left out of the status rather than reported.
        assertFalse(h.run("platformStatus {}").contains("wifiSsid"));
        h.run("wifi-ssid \"");
        // An SSID that is a lone quote mark is left out as well.
        assertFalse(h.run("platformStatus {}").contains("wifiSsid"));
    }

    @Test
    public void audioRouteRanksBluetoothThenWiredThenUsbThenHdmi() {
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        // Each row holds the output device type codes for one round, and its expected route has
        // the same index in routes.
        int[][] outputs = {{3, 8}, {11, 4}, {9, 22}, {9}};
        String[] routes = {"bluetooth", "wired", "usb", "hdmi"};
        for (int i = 0; i < outputs.length; i++) {
            List<android.media.AudioDeviceInfo> devices = new ArrayList<>();
            for (int type : outputs[i]) devices.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
            // Replaces the outputs, so each round starts without the previous round's devices.
            shadowOf(audio).setOutputDevices(devices);
            assertTrue(routes[i], h.run("platformStatus {}").contains("\"audioRoute\":\"" + routes[i] + "\""));
        }
    }

    @Test
    public void keepScreenOnAndMulticastLock() {
        h.run("setKeepScreenOn {\"value\":true}");
        // 128 is the window flag that setKeepScreenOn sets and clears.
        assertTrue((h.activity.getWindow().getAttributes().flags & 128) != 0);
        h.run("setKeepScreenOn {\"value\":false}");
        assertEquals(0, h.activity.getWindow().getAttributes().flags & 128);
        h.run("setMulticastLock {\"value\":true}");
        assertTrue(h.run("platformStatus {}").contains("\"multicastLock\":true"));
        h.run("setMulticastLock {\"value\":false}");
        assertTrue(h.run("platformStatus {}").contains("\"multicastLock\":false"));
    }

    @Test
    public void batteryExemptionAndSettingsPages() {
        String out = h.run("requestBatteryExemption {}");
        // While the app is not exempt, the reply is false and the system's request page opens for
        // this package.
        assertTrue(out, out.contains("{\"value\":false}")
                && out.contains("started android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:app.midetro.pgmobile"));
        shadowOf((PowerManager) h.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("app.midetro.pgmobile", true);
        // Once the app is exempt, the reply is the whole output, so no page is started.
        assertEquals("reply requestBatteryExemption {\"value\":true}", h.run("requestBatteryExemption {}"));
        assertTrue(h.run("openSystemSettings {\"page\":\"wifi\"}").contains("started android.settings.WIFI_SETTINGS"));
        // An unknown page and a missing page both fall back to the app's details page.
        for (String args : new String[]{"{\"page\":\"nope\"}", "{}"}) {
            assertTrue(h.run("openSystemSettings " + args)
                    .contains("started android.settings.APPLICATION_DETAILS_SETTINGS package:app.midetro.pgmobile"));
        }
    }

    @Test
    public void permissionsPromptOnlyForWhatIsNotGranted() {
        h.run("grant");
        assertTrue(h.run("requestAppPermissions {\"permissions\":[\"bluetooth\"]}").contains("\"bluetooth\":\"granted\""));
        // Granted already: answered with no prompt, so no answer is needed.
        assertTrue(h.run("requestAppPermissions {\"permissions\":[\"bluetooth\"]}").contains("\"bluetooth\":\"granted\""));
        // Marks nearby Wi-Fi as needing a rationale before 'deny' answers the next prompt.
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.NEARBY_WIFI_DEVICES", true);
        h.run("deny");
        String out = h.run("requestAppPermissions {\"permissions\":[\"notifications\",\"nearbyWifi\"]}");
        // All four groups are reported, not only the ones asked for; bluetooth keeps its earlier
        // grant, and localNetwork is not required at this level.
        assertTrue(out, out.contains("{\"localNetwork\":\"not-required\",\"nearbyWifi\":\"denied\",\"bluetooth\":\"granted\",\"notifications\":\"denied\"}"));
    }

    @Test
    public void permissionReportFollowsTheApiLevel() {
        h.run("grant");
        // Below API 31 bluetooth is the location permission, and the API 33 groups are not required.
        String out = onApi(30, "requestAppPermissions {}");
        assertTrue(out, out.contains("{\"localNetwork\":\"not-required\",\"nearbyWifi\":\"not-required\",\"bluetooth\":\"granted\",\"notifications\":\"not-required\"}"));
        // 0 is PERMISSION_GRANTED, so at API 30 the bluetooth request granted fine location.
        assertEquals(0, h.app.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION"));
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.NEARBY_WIFI_DEVICES", true);
        h.run("grant");
        out = h.run("requestAppPermissions {\"permissions\":[\"bluetooth\"]}");
        // Only bluetooth is asked for, so the others show how a prompt would go: with a rationale
        // for nearby Wi-Fi, and a plain prompt for notifications.
        assertTrue(out, out.contains("{\"localNetwork\":\"not-required\",\"nearbyWifi\":\"prompt-with-rationale\",\"bluetooth\":\"granted\",\"notifications\":\"prompt\"}"));
    }

    @Test
    public void playServicesAnswerWithoutTheStore() {
        // Without an app store, updates are unsupported and no review is offered.
        assertTrue(h.run("checkAppUpdate {}").contains("reply checkAppUpdate {\"supported\":false,\"available\":false}"));
        assertTrue(h.run("requestReview {}").contains("reply requestReview {\"available\":false}"));
    }

    @Test
    public void storeShareAndBackground() {
        // The store page opens as a market: link for this package.
        assertTrue(h.run("openStorePage {}").contains("started android.intent.action.VIEW market://details?id=app.midetro.pgmobile"));
        String out = h.run("share {\"text\":\"hi\",\"email\":\"a@b.c\",\"subject\":\"s\"}");
        // An email address gives a SENDTO mailto intent with the address in its EMAIL extra.
        assertTrue(out, out.contains("started android.intent.action.SENDTO mailto:") && out.contains("EMAIL=[a@b.c]"));
        out = h.run("share {\"text\":\"hi\",\"email\":\" \",\"subject\":\"s\"}");
        // A blank address falls back to a chooser titled with the subject.
        assertTrue(out, out.contains("started android.intent.action.CHOOSER") && out.contains("TITLE=s"));
        assertEquals("reply moveToBackground null", h.run("moveToBackground {}"));
        // The reply is null, and the activity's task is moved to the back.
        assertTrue(shadowOf(h.activity).isTaskMovedToBack());
    }

    @Test
    public void hapticFallsBackToTheVibrator() {
        // warning vibrates this waveform of timings in milliseconds.
        assertTrue(h.run("haptic {\"kind\":\"warning\"}").contains("vibrated [0, 40, 90, 40]"));
        assertFalse(h.run("haptic {\"kind\":\"error\"}").contains("vibrated"));
        // error uses the WebView's haptic feedback instead, so nothing vibrates; 17 is the
        // constant the view received.
        assertEquals(17, shadowOf(h.webView).lastHapticFeedbackPerformed());
        // Below API 30 there is no REJECT or CONFIRM: a waveform for error, a predefined effect for success.
        assertTrue(onApi(29, "haptic {\"kind\":\"error\"}").contains("vibrated [0, 60, 70, 60, 70, 60]"));
        assertTrue(onApi(29, "haptic {\"kind\":\"success\"}").contains("vibrated effect"));
        h.run("haptic {\"kind\":\"x\"}");
        // An unknown kind still gives view feedback, with constant 3.
        assertEquals(3, shadowOf(h.webView).lastHapticFeedbackPerformed());
    }

    @Test
    public void onDestroyReleasesWhatLoadHeld() {
        h.run("setMulticastLock {\"value\":true}");
        h.run("wifi-up");
        // destroy releases what this test took: the multicast lock and the network callback.
        h.run("destroy");
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        // The companion's static check also answers false after destroy.
        assertFalse(PgMobilePlugin.Companion.requestShowStop());
        assertTrue(h.run("platformStatus {}").contains("\"multicastLock\":false,"));
        assertTrue(h.run("platformStatus {}").contains("\"wifiBound\":false"));
    }
}
