/*
 * Drives show mode through Host commands under Robolectric, checking the flags platformStatus
 * reports against the platform's own wake-lock and Wi-Fi-lock shadows. It also checks that the
 * notification's stop action is first handed to the web layer as an event.
 */
package app.midetro.pgmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ShowServiceTest {
    /**
     * The one argument %1$s fills all four flags, so String.format(LOCKS, true) expects every flag
     * to read true.
     */
    static final String LOCKS = "\"showMode\":%1$s,\"multicastLock\":%1$s,\"wifiLock\":%1$s,\"wakeLock\":%1$s";

    @Test
    public void setShowModeOnAndOff() {
        Host host = new Host(null);
        WifiManager wifi = (WifiManager) host.app.getSystemService("wifi");
        assertTrue(host.run("setShowMode {\"active\":true,\"title\":\"Show\",\"text\":\"Running\"}").contains("notification Show Running"));
        assertTrue(host.run("platformStatus {}").contains(String.format(LOCKS, true)));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Two Wi-Fi locks are active, the multicast lock and the Wi-Fi lock.
        assertEquals(2, shadowOf(wifi).getActiveLockCount());
        host.run("setShowMode {\"active\":false}");
        // Turning show mode off must clear every flag and release the wake lock and both Wi-Fi
        // locks.
        assertTrue(host.run("platformStatus {}").contains(String.format(LOCKS, false)));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void stopAction() {
        Host host = new Host(null);
        host.run("setShowMode {\"active\":true,\"title\":\"Show\"}");
        // The web layer is asked and decides; the show goes on until it says so.
        assertEquals("event showStopRequested {}", host.run("stop-show"));
        assertTrue(ShowService.Companion.getRunning());
        // With no plugin loaded the service stops itself.
        host.run("destroy");
        host.run("stop-show");
        assertFalse(ShowService.Companion.getRunning());
    }
}
