/*
 * Drives the Improv BLE features through Host command lines against simulated props. It checks
 * scan order, identify, provisioning with its errors and timeouts, byte limits on the SSID and
 * password, name trimming, and failed writes. It also checks the packet helpers on
 * ImprovBle.Companion. Each scenario starts from host(), which grants Bluetooth and puts prop A in
 * range, and more 'ble-device' lines add props. prov, ok and fail build the exact request and
 * reply lines that are compared.
 */
package app.midetro.pgmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.midetro.pgmobile.util.ValuePair;

@RunWith(RobolectricTestRunner.class)
public class ImprovBleTest {
    /**
     * Two prop addresses: host() places A, and the tests that need a second prop add B.
     */
    static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02";
    static final ImprovBle.Companion C = ImprovBle.Companion;

    /** Bluetooth granted, Prop1 (-50, network Stage/secret) in range, then the lines. */
    static Host host(String... lines) {
        Host h = new Host(null);
        h.run("grant");
        h.run("requestAppPermissions {\"permissions\":[\"bluetooth\"]}");
        // After the address come the name, the RSSI, and the network and password the prop
        // accepts; a trailing 'auth' makes the prop wait for its button.
        h.run("ble-device " + A + " Prop1 -50 Stage secret");
        for (String l : lines) h.run(l);
        return h;
    }

    /**
     * A null name leaves the key out of the JSON altogether rather than sending an empty value.
     */
    static String prov(String id, String ssid, String pw, String name, int ms) {
        return "bleProvision {\"id\":\"" + id + "\",\"ssid\":\"" + ssid + "\",\"password\":\"" + pw + "\","
                + (name == null ? "" : "\"name\":\"" + name + "\",") + "\"timeoutMs\":" + ms + "}";
    }

    /**
     * The URL is the host plus .local with its slashes escaped as org.json writes them; deviceInfo
     * ends with the name the prop had when its info was read.
     */
    static String ok(String host, String infoName) {
        return "reply bleProvision {\"ok\":true,\"url\":\"http:\\/\\/" + host + ".local\",\"deviceInfo\":"
                + "[\"pgprop\",\"1.0\",\"ESP32\",\"" + infoName + "\"]}";
    }

    /**
     * info is the inner text of the deviceInfo array, and it is empty when the info was never
     * read.
     */
    static String fail(String error, String info) {
        return "reply bleProvision {\"ok\":false,\"error\":\"" + error + "\",\"deviceInfo\":[" + info + "]}";
    }

    @Test
    public void bleScanListsDevicesStrongestFirst() {
        Host h = host("ble-device " + B + " Prop2 -70 Stage secret auth", "ble-device AA:BB:CC:DD:EE:03 Prop3 -40 S p");
        // Sorted by RSSI, strongest first: -40, -50, -70. Prop2 shows state 1 because it waits for
        // its button, and the others show 2.
        assertEquals("reply bleScan {\"devices\":["
                + "{\"id\":\"AA:BB:CC:DD:EE:03\",\"name\":\"Prop3\",\"rssi\":-40,\"state\":2,\"capabilities\":1},"
                + "{\"id\":\"" + A + "\",\"name\":\"Prop1\",\"rssi\":-50,\"state\":2,\"capabilities\":1},"
                + "{\"id\":\"" + B + "\",\"name\":\"Prop2\",\"rssi\":-70,\"state\":1,\"capabilities\":1}]}",
                h.run("bleScan {\"timeoutMs\":1000}"));
    }

    @Test
    public void bleIdentifyRepliesOrFails() {
        Host h = host();
        assertEquals("reply bleIdentify null", h.run("bleIdentify {\"id\":\"" + A + "\"}"));
        // An address with no prop in range never connects, while a malformed id fails with its own
        // message.
        assertEquals("rejected bleIdentify connect timeout", h.run("bleIdentify {\"id\":\"AA:BB:CC:DD:EE:09\"}"));
        assertEquals("rejected bleIdentify invalid device id", h.run("bleIdentify {\"id\":\"x\"}"));
    }

    @Test
    public void bleProvisionJoinsTheNetworkOrSaysWhy() {
        Host h = host("ble-device " + B + " Prop2 -70 Stage secret");
        // ' Stage Left ' is trimmed and becomes the host 'stage-left', but deviceInfo still shows
        // Prop1, so the info was read before the rename.
        assertEquals(ok("stage-left", "Prop1"), h.run(prov(A, "Stage", "secret", " Stage Left ", 10000)));
        assertEquals(fail("unable to connect to the Wi-Fi network (check SSID \\/ password)",
                "\"pgprop\",\"1.0\",\"ESP32\",\"Prop2\""), h.run(prov(B, "Stage", "wrong", null, 10000)));
        // One answer each: the timers still pending add none.
        assertEquals("", h.run("wait 20000"));
    }

    @Test
    public void provisionTimeoutsSayWhy() {
        Host h = host("ble-device " + B + " Prop2 -70 Stage secret auth");
        // Nobody presses B's button, so the 5000 ms wait ends with the authorization message and
        // no info.
        assertEquals(fail("not authorized: press the button on the prop", ""), h.run(prov(B, "Stage", "secret", null, 5000)));
        h.run("press " + B + " 2000");
        assertEquals(ok("prop2", "Prop2"), h.run(prov(B, "Stage", "secret", null, 10000)));
        // The prop takes 1000 ms to join, which is longer than the 500 ms allowed, so the reply is
        // a plain timeout that still carries the info already read.
        assertEquals(fail("timeout", "\"pgprop\",\"1.0\",\"ESP32\",\"Prop1\""), h.run(prov(A, "Stage", "secret", null, 500)));
    }

    @Test
    public void ssidAndPasswordLimitsCountBytes() {
        String s32 = "s".repeat(32), p64 = "p".repeat(64);
        Host h = host("ble-device " + B + " Prop2 -70 " + s32 + " " + p64);
        // Each pair breaks one limit: an empty SSID, a 33-byte SSID, 17 'é' characters that make
        // 34 UTF-8 bytes, and a 65-byte password.
        for (String[] c : new String[][]{{"", "x"}, {s32 + "s", ""}, {"é".repeat(17), ""}, {"S", p64 + "p"}}) {
            assertEquals(fail("invalid SSID or password length", ""), h.run(prov(A, c[0], c[1], null, 10000)));
        }
        // 32 bytes and 64 bytes are the largest SSID and password that still pass.
        assertEquals(ok("prop2", "Prop2"), h.run(prov(B, s32, p64, null, 10000)));
    }

    @Test
    public void nameIsTrimmedCappedOrSkipped() {
        Host h = host();
        String a32 = "a".repeat(32);
        // The 40-character name is cut to its first 32 characters, so only the a's reach the host
        // name.
        assertEquals(ok(a32, "Prop1"), h.run(prov(A, "Stage", "secret", a32 + "bbbbbbbb", 10000)));
        // Tab and U+00A0 are trimmed from both ends, and the info still shows the 32 a's from the
        // previous rename.
        assertEquals(ok("prop-7", a32), h.run(prov(A, "Stage", "secret", "\\t\\u00a0Prop 7\\u00a0", 10000)));
        // Space characters alone are blank: the name step is skipped.
        assertEquals(ok("prop-7", "Prop 7"), h.run(prov(A, "Stage", "secret", "\\u00a0 ", 10000)));
    }

    @Test
    public void failedWritesMoveOnThenEndOnce() {
        Host h = host();
        // A second ImprovBle on the same app is called directly, so its callbacks' values can be
        // collected.
        ImprovBle ble = new ImprovBle(h.app);
        List<Object> got = new ArrayList<>();
        ble.provision(A, "Stage", "secret", "Stage Left", 10000, r -> got.add(r.toString()));
        // Runs after provision because the connection that call opened is the one whose writes
        // must fail.
        failWrites();
        // The stop condition never holds, so events run for the whole 20000 ms.
        h.pump(() -> false, 20000);
        ble.identify(A, e -> got.add(e));
        failWrites();
        h.pump(() -> false, 20000);
        // Exactly two entries, so each call ends once even with failing writes and pending timers.
        assertEquals(List.of("{\"ok\":false,\"error\":\"write failed\",\"deviceInfo\":[]}", "identify failed"), got);
    }

    static void failWrites() {
        // Changes only the newest connection to A; each call opens its own, so this runs again
        // after identify.
        List<BluetoothGatt> g = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A)).getBluetoothGatts();
        shadowOf(g.get(g.size() - 1)).setWriteCharacteristicResult(257);
    }

    @Test
    public void packetsFollowTheImprovLayout() {
        // An empty payload gives command 2, length 0, and checksum 2+0 = 2.
        assertArrayEquals(new byte[]{2, 0, 2}, C.rpc(2, new byte[0]));
        // Bytes above 127 add unsigned: 1+3+2+0xC3+0xA9 = 370, low byte 0x72.
        assertArrayEquals(new byte[]{1, 3, 2, (byte) 0xC3, (byte) 0xA9, 0x72}, C.rpc(1, C.str8("é")));
        assertArrayEquals(new byte[]{2, 'a', 'b', 0, 1, 'x'}, C.str8("ab", "", "x"));
        // The checksum is 6+2+1+120 ('x') = 129 = 0x81, and the result is the command and its
        // strings.
        ValuePair r = C.decodeResult(new byte[]{6, 2, 1, 'x', (byte) 0x81});
        assertEquals(List.of(6, List.of("x")), List.of(r.first, r.second));
        // Short, length past the end, bad checksum, a string overrunning the payload.
        for (byte[] p : new byte[][]{{1, 0}, {1, 5, 0}, {6, 2, 1, 'x', (byte) 0x80}, {6, 1, 5, 12}}) {
            // {1,0} is under three bytes, {1,5,0} claims 5 payload bytes, 0x80 misses the sum
            // 0x81, and {6,1,5,12} sums right (6+1+5) but holds a 5-byte string in a 1-byte
            // payload.
            assertNull(C.decodeResult(p));
        }
        assertEquals("invalid RPC packet", C.errorText(1));
        // A code with no text falls back to its number in parentheses.
        assertEquals("unknown error (9)", C.errorText(9));
    }
}
