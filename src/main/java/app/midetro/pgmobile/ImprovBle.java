/*
 * Drives Improv Wi-Fi provisioning of BLE devices and hands results back as JSObject values from
 * the Tauri plugin library. scan runs a filtered, low-latency LE scan for a bounded time and
 * collects one descriptor per device address into seen, which the scan callback fills. identify
 * and provision each open a Session. The Session's GATT callback connects, requests an MTU,
 * discovers the Improv service, enables notifications and reads the state, then calls onReady on
 * the main handler. Provisioning then chains RPC writes (info, optional name, Wi-Fi): each step
 * installs its own notify handler, and the next step starts from that handler or from the write
 * result. Companion frames and parses the packets that every step exchanges.
 */
package app.midetro.pgmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import app.midetro.pgmobile.util.ArrayQueue;
import app.midetro.pgmobile.util.BooleanBox;
import app.midetro.pgmobile.util.Callback0;
import app.midetro.pgmobile.util.Callback1;
import app.midetro.pgmobile.util.Callback2;
import app.midetro.pgmobile.util.EmptyItems;
import app.midetro.pgmobile.util.GattApi33;
import app.midetro.pgmobile.util.IntBox;
import app.midetro.pgmobile.util.ListUtil;
import app.midetro.pgmobile.util.ObjectBox;
import app.midetro.pgmobile.util.TextCharsets;
import app.midetro.pgmobile.util.TextUtil;
import app.midetro.pgmobile.util.UnitResult;
import app.midetro.pgmobile.util.ValuePair;

/**
 * Improv-over-BLE provisioning via Android BluetoothGatt.
 */
public final class ImprovBle {

    /**
     * The four characteristics below are looked up inside this service by findCharacteristic and
     * by the GATT callback; the scan filter also matches on this UUID.
     */
    private static final UUID SERVICE = UUID.fromString("00467768-6228-2272-4663-277478268000");
    private static final UUID STATE = UUID.fromString("00467768-6228-2272-4663-277478268001");
    private static final UUID ERROR = UUID.fromString("00467768-6228-2272-4663-277478268002");
    private static final UUID RPC = UUID.fromString("00467768-6228-2272-4663-277478268003");
    private static final UUID RESULT = UUID.fromString("00467768-6228-2272-4663-277478268004");
    /**
     * Advertised service-data key; the scan callback reads device state and capabilities from its
     * first two bytes.
     */
    private static final UUID SERVICE_DATA = UUID.fromString("00004677-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it is
     * what makes the device send STATE, ERROR and RESULT notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Improv RPC command ids, placed in byte 0 of every packet built by Companion.rpc and compared
     * against byte 0 of decoded RESULT packets.
     */
    public static final int CMD_WIFI = 1, CMD_IDENTIFY = 2, CMD_INFO = 3, CMD_NAME = 6;
    /**
     * State byte values the code reacts to: 1 makes provisioning wait for a STATE notification
     * before sending anything, and 4 is the value that ends provisioning as a success.
     */
    public static final int ST_AUTH_REQUIRED = 1, ST_PROVISIONED = 4;

    /**
     * Single shared instance; the callback classes reach the private UUIDs only through its
     * getters.
     */
    public static final Companion Companion = new Companion();

    private final Context ctx;
    /**
     * All user callbacks, scan completion and provisioning timers are posted here, so step logic
     * runs on the main thread rather than the Binder thread that delivers GATT events.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Scan results keyed by device address, so repeated advertisements from one device overwrite
     * its entry instead of adding duplicates. Access is synchronized on the map itself, both here
     * and in the scan callback.
     */
    final LinkedHashMap<String, JSObject> seen = new LinkedHashMap<>();

    public ImprovBle(Context ctx) { this.ctx = ctx; }

    private BluetoothAdapter getAdapter() {
        return ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * On API 31 and up, BLUETOOTH_CONNECT is always required and BLUETOOTH_SCAN only when
     * scanning. Below 31, only fine location is checked, and only for scans, so connecting never
     * fails this check there.
     */
    private boolean permissionMissing(boolean needScan) {
        if (Build.VERSION.SDK_INT >= 31) {
            return ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                    || (needScan && ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED);
        }
        return needScan && ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sent verbatim as the error string both when the check fails and when startScan throws
     * SecurityException.
     */
    public static final String PERMISSION_MISSING = "Bluetooth permission missing";

    /** Scan for nearby Improv devices; calls back with a list of device descriptors, strongest signal first. */
    @SuppressLint("MissingPermission")
    public final void scan(long durationMs, Callback2 callback) {
        // Every early exit returns an empty list plus a message, so the caller always gets exactly
        // one answer from these guards.
        if (permissionMissing(true)) {
            callback.invoke(EmptyItems.INSTANCE, PERMISSION_MISSING);
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            callback.invoke(EmptyItems.INSTANCE, "Bluetooth is off");
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.invoke(EmptyItems.INSTANCE, "BLE scanner unavailable");
            return;
        }
        // Clears devices from any previous scan so the result only holds this run's
        // advertisements.
        seen.clear();
        // The callback keeps this instance and the caller's callback so it can fill seen and
        // report onScanFailed.
        ImprovScanCallback cb = new ImprovScanCallback(this, callback);
        // Filters on the Improv service UUID; the callback additionally accepts advertisements
        // that carry Improv service data.
        List<ScanFilter> filters = ListUtil.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, cb);
        } catch (SecurityException e) {
            callback.invoke(EmptyItems.INSTANCE, PERMISSION_MISSING);
            return;
        }
        // Scan length is clamped to 1–30 s: 500 gives 1000 ms, 60000 gives 30000 ms, 5000 is kept.
        // stopScan errors are swallowed so the collected list is still delivered.
        main.postDelayed(() -> {
            try {
                scanner.stopScan(cb);
            } catch (Exception ignored) {
            }
            List<JSObject> out;
            // Copies under the map lock because late scan results may still be inserting; sorting
            // the copy puts the strongest RSSI first.
            synchronized (seen) {
                out = new ArrayList<>(seen.values());
                out.sort(new ByRssiDescending<JSObject>());
            }
            callback.invoke(out, null);
        }, Math.min(Math.max(durationMs, 1000), 30000));
    }

    /** Send the Improv identify command to a device; calls back with null on success or an error message. */
    public final void identify(final String id, final Callback1 callback) {
        // Connect phase is capped by Session.start's own 15 s timer; the timeout argument here is
        // only stored on the session.
        Session s = new Session(id, 15000, session -> identifyReady(callback, (Session) session));
        // Connect-phase failures go straight to the caller. Permission and bad-address errors
        // arrive synchronously; disconnects and timeouts arrive on the main thread.
        s.start(e -> callback.invoke(e));
    }

    /**
     * Sends the empty-payload identify packet [2, 0, 2] and closes the session once the write
     * completes. The caller gets null when the GATT write status is success, otherwise the failure
     * text.
     */
    private static UnitResult identifyReady(Callback1 callback, Session session) {
        session.write(Companion.rpc(CMD_IDENTIFY, new byte[0]), ok -> {
            session.close();
            callback.invoke((Boolean) ok ? null : "identify failed");
            return UnitResult.INSTANCE;
        });
        return UnitResult.INSTANCE;
    }

    /**
     * Provision a device over BLE: read the device info, then set the name, then send the
     * Wi-Fi credentials.
     */
    public final void provision(String id, String ssid, String password, String name,
                                long timeoutMs, Callback1 callback) {
        // Improv sends both strings with a one-byte length prefix, so the limits are checked on
        // encoded bytes, not characters.
        byte[] s = ssid.getBytes(TextCharsets.DEFAULT);
        byte[] p = password.getBytes(TextCharsets.DEFAULT);
        // Accepts 1–32 SSID bytes and 0–64 password bytes. An empty password is allowed (open
        // network); an empty SSID is rejected before any connection is made.
        if (s.length == 0 || s.length > 32 || p.length > 64) {
            callback.invoke(buildResult(false, null, "invalid SSID or password length", EmptyItems.INSTANCE));
            return;
        }
        // Ensures the caller hears exactly one result. Success, error notifications, write
        // failures, disconnects and the overall timeout can all fire, and only the first reaches
        // the callback, posted to the main thread.
        BooleanBox reported = new BooleanBox();
        Callback1 report = v -> {
            if (!reported.value) {
                reported.value = true;
                main.post(() -> callback.invoke(v));
            }
            return UnitResult.INSTANCE;
        };
        // Provisioning starts only after the session has connected, enabled notifications and read
        // the state.
        Session s2 = new Session(id, timeoutMs, session ->
                startProvision(this, timeoutMs, ssid, password, report, name, (Session) session));
        // Any connect-phase failure becomes an ok=false result with an empty deviceInfo list.
        s2.start(e -> provision$lambda$25(report, (String) e));
    }

    /**
     * Wires the three steps as closures over shared boxes: deviceInfo (strings from the info
     * reply), wifiUrl (first string of the Wi-Fi reply) and state (latest state byte). The boxes
     * let later steps and the timeout report what earlier steps learned.
     */
    private static UnitResult startProvision(ImprovBle ble, long timeoutMs, String ssid, String password,
                                             Callback1 report, String name, Session session) {
        final ObjectBox deviceInfo = new ObjectBox();
        deviceInfo.value = EmptyItems.INSTANCE;
        final ObjectBox wifiUrl = new ObjectBox();
        final IntBox state = new IntBox();
        // State as read at connect time; -1 if the device reported 0 or the state was not read.
        final int initialState = session.getStateValue();
        state.value = initialState;
        // Built in reverse order because each step takes the following one as its continuation:
        // info, then name, then Wi-Fi.
        Callback0 wifiStep = () -> provision$lambda$24$lambda$13(session, ssid, password, report,
                deviceInfo, state, ble, wifiUrl);
        Callback0 nameStep = () -> provision$lambda$24$lambda$16(name, wifiStep, session, report,
                deviceInfo);
        Callback0 infoStep = () -> provision$lambda$24$lambda$21(session, ble, deviceInfo, nameStep);

        // While authorization is required, nothing is written. The first STATE notification with
        // any other value starts the info step.
        if (initialState == ST_AUTH_REQUIRED) {
            session.setOnNotify((uuid, data) -> provision$lambda$24$lambda$22(state, infoStep, (UUID) uuid, (byte[]) data));
        } else {
            infoStep.invoke();
        }
        // Overall deadline from the moment the session is ready. It always fires, but after an
        // earlier result the report guard swallows it and close() is a no-op.
        ble.main.postDelayed(
                () -> onProvisionTimeout(session, report, wifiUrl, state, deviceInfo),
                timeoutMs);
        return UnitResult.INSTANCE;
    }

    /**
     * Installs the Wi-Fi notify handler before writing, so a fast reply is not delivered to the
     * previous step's handler. The RPC payload is two length-prefixed strings: SSID then password.
     */
    private static UnitResult provision$lambda$24$lambda$13(Session session, String ssid, String password, Callback1 report, ObjectBox deviceInfo, IntBox state, ImprovBle ble, ObjectBox wifiUrl) {
        session.setOnNotify((uuid, data) -> handleWifiNotify(session, report, deviceInfo, state, ble, wifiUrl, (UUID) uuid, (byte[]) data));
        session.write(Companion.rpc(CMD_WIFI, Companion.str8(ssid, password)), ok -> provision$lambda$24$lambda$13$lambda$12(session, report, deviceInfo, (Boolean) ok));
        return UnitResult.INSTANCE;
    }

    /**
     * Success needs STATE to reach 4. The URL from the RESULT reply is attached if it has arrived;
     * ERROR notifications with a non-zero code end the attempt.
     */
    private static UnitResult handleWifiNotify(Session session, Callback1 report, ObjectBox deviceInfo,
                                               IntBox state, ImprovBle ble, ObjectBox wifiUrl, UUID uuid,
                                               byte[] data) {
        if (uuid.equals(ERROR)) {
            // An ERROR value of 0 means no error and is ignored.
            if (data.length != 0 && data[0] != 0) {
                session.close();
                report.invoke(buildResult(false, null, Companion.errorText(data[0] & 0xFF), (List) deviceInfo.value));
            }
        } else if (uuid.equals(RESULT)) {
            ValuePair r = Companion.decodeResult(data);
            if (r != null) {
                int command = ((Number) r.first).intValue();
                List items = (List) r.second;
                if (command == CMD_WIFI) {
                    // Stores only the first returned string. The result is reported here only if
                    // STATE 4 was already seen; otherwise the STATE branch reports later.
                    wifiUrl.value = items.isEmpty() ? null : items.get(0);
                    if (state.value == ST_PROVISIONED) {
                        session.close();
                        report.invoke(buildResult(true, (String) wifiUrl.value, null, (List) deviceInfo.value));
                    }
                }
            }
        } else if (uuid.equals(STATE) && data.length != 0) {
            // Unsigned read so bytes above 127 are not negative.
            state.value = data[0] & 0xFF;
            if (state.value == ST_PROVISIONED) {
                // If the RESULT notification with the url hasn't arrived yet, give it a moment.
                ble.main.postDelayed(() -> {
                    session.close();
                    report.invoke(buildResult(true, (String) wifiUrl.value, null, (List) deviceInfo.value));
                }, wifiUrl.value == null ? 1500 : 0);
            }
        }
        return UnitResult.INSTANCE;
    }

    /**
     * A failed Wi-Fi RPC write ends provisioning. A successful write only means the packet was
     * accepted; the outcome comes through notifications.
     */
    private static UnitResult provision$lambda$24$lambda$13$lambda$12(Session session, Callback1 report, ObjectBox deviceInfo, boolean ok) {
        if (!ok) {
            session.close();
            report.invoke(buildResult(false, null, "write failed", (List) deviceInfo.value));
        }
        return UnitResult.INSTANCE;
    }

    /**
     * Skips straight to the Wi-Fi step for a null or blank name. Otherwise it waits for the RESULT
     * of CMD_NAME before continuing.
     */
    private static UnitResult provision$lambda$24$lambda$16(String name, Callback0 next, Session session, Callback1 report, ObjectBox deviceInfo) {
        if (!TextUtil.isBlank(name)) {
            session.setOnNotify((uuid, data) -> handleNameNotify(next, session, report, deviceInfo, (UUID) uuid, (byte[]) data));
            // Trim whitespace and space characters from both ends
            int start = 0;
            int end = name.length() - 1;
            boolean startFound = false;
            while (start <= end) {
                char c = name.charAt(startFound ? end : start);
                boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!blank) {
                        break;
                    }
                    end--;
                }
            }
            // Example: "  Prop 1 " becomes "Prop 1". An all-blank name cannot reach here because
            // of the isBlank check.
            String trimmed = name.subSequence(start, end + 1).toString();
            // Caps the name at 32 characters. The cap counts chars, so the encoded byte length can
            // exceed 32 for non-ASCII names.
            int maxLength = Math.min(trimmed.length(), 32);
            session.write(Companion.rpc(CMD_NAME, Companion.str8(trimmed.substring(0, maxLength))), ok -> provision$lambda$24$lambda$16$lambda$15(next, (Boolean) ok));
        } else {
            next.invoke();
        }
        return UnitResult.INSTANCE;
    }

    /**
     * A RESULT for another command is ignored, so the step waits until the CMD_NAME reply or the
     * overall timeout.
     */
    private static UnitResult handleNameNotify(Callback0 next, Session session, Callback1 report, ObjectBox deviceInfo, UUID uuid, byte[] data) {
        if (uuid.equals(RESULT)) {
            ValuePair r = Companion.decodeResult(data);
            if (r != null && ((Number) r.first).intValue() == CMD_NAME) next.invoke();
        }
        if (uuid.equals(ERROR) && data.length != 0 && data[0] != 0) {
            session.close();
            report.invoke(buildResult(false, null, Companion.errorText(data[0] & 0xFF), (List) deviceInfo.value));
        }
        return UnitResult.INSTANCE;
    }

    /**
     * If the name write is rejected, provisioning carries on to the Wi-Fi step instead of failing.
     */
    private static UnitResult provision$lambda$24$lambda$16$lambda$15(Callback0 next, boolean ok) {
        if (!ok) next.invoke();
        return UnitResult.INSTANCE;
    }

    /**
     * Requests device info; a RESULT tagged CMD_INFO moves on to the name step. A failed write
     * also moves on, with deviceInfo left empty.
     */
    private static UnitResult provision$lambda$24$lambda$21(Session session, ImprovBle ble, ObjectBox info, Callback0 next) {
        Callback2 onInfo = (uuid, data) -> handleInfoNotify(info, next, (UUID) uuid, (byte[]) data);
        session.setOnNotify(onInfo);
        session.write(Companion.rpc(CMD_INFO, new byte[0]), ok -> provision$lambda$24$lambda$21$lambda$19(next, (Boolean) ok));
        // Fallback after 2.5 s for devices that never answer the info request. onInfo still being
        // the handler stands in for "session open and still at this step": close() clears it and
        // the next step installs its own.
        ble.main.postDelayed(() -> checkInfoTimeout(info, session, next, onInfo), 2500);
        return UnitResult.INSTANCE;
    }

    /**
     * Keeps all strings of the info reply; buildResult later copies them into the deviceInfo
     * array.
     */
    private static UnitResult handleInfoNotify(ObjectBox info, Callback0 next, UUID uuid, byte[] data) {
        if (uuid.equals(RESULT)) {
            ValuePair r = Companion.decodeResult(data);
            if (r != null && ((Number) r.first).intValue() == CMD_INFO) {
                info.value = r.second;
                next.invoke();
            }
        }
        return UnitResult.INSTANCE;
    }

    /**
     * Mirrors the name step: a rejected info write does not stop provisioning.
     */
    private static UnitResult provision$lambda$24$lambda$21$lambda$19(Callback0 next, boolean ok) {
        if (!ok) next.invoke();
        return UnitResult.INSTANCE;
    }

    /**
     * Records the new state so the Wi-Fi handler and the timeout message start from it. Repeated
     * value-1 notifications keep waiting.
     */
    private static UnitResult provision$lambda$24$lambda$22(IntBox state, Callback0 next, UUID uuid, byte[] data) {
        if (uuid.equals(STATE) && data.length != 0) {
            int value = data[0] & 0xFF;
            if (value != ST_AUTH_REQUIRED) {
                state.value = value;
                next.invoke();
            }
        }
        return UnitResult.INSTANCE;
    }

    /**
     * Fires the next step only if no info arrived and the session is still open at the info step.
     */
    private static void checkInfoTimeout(ObjectBox info, Session session, Callback0 next, Callback2 onInfo) {
        if (((List) info.value).isEmpty() && session.getOnNotify() == onInfo) next.invoke();
    }

    /**
     * Distinguishes a device still waiting for its button press from a plain timeout, and passes
     * along any URL or info already collected.
     */
    private static void onProvisionTimeout(Session session, Callback1 report, ObjectBox wifiUrl,
                                           IntBox state, ObjectBox deviceInfo) {
        session.close();
        report.invoke(buildResult(false, (String) wifiUrl.value,
                state.value == ST_AUTH_REQUIRED ? "not authorized: press the button on the prop" : "timeout",
                (List) deviceInfo.value));
    }

    private static UnitResult provision$lambda$25(Callback1 report, String e) {
        report.invoke(buildResult(false, null, e, EmptyItems.INSTANCE));
        return UnitResult.INSTANCE;
    }

    /**
     * Builds the object returned to the app. url and error are omitted when null; deviceInfo is
     * always present, possibly empty.
     */
    private static JSObject buildResult(boolean ok, String wifiUrl, String error,
                                        List<String> deviceInfo) {
        JSObject r = new JSObject();
        r.put("ok", ok);
        if (wifiUrl != null) r.put("url", wifiUrl);
        if (error != null) r.put("error", error);
        JSArray info = new JSArray();
        for (String s : deviceInfo) info.put(s);
        r.put("deviceInfo", info);
        return r;
    }

    // ---- Improv RPC helpers ----

    public static final class Companion {
        private Companion() {}

        /**
         * Packet layout: command, payload length, payload, then checksum = low byte of the sum of
         * all preceding bytes. Example: rpc(2, {}) gives [2, 0, 2]. Payloads over 255 bytes would
         * truncate the length byte.
         */
        public final byte[] rpc(int command, byte[] data) {
            byte[] out = new byte[3 + data.length];
            out[0] = (byte) command;
            out[1] = (byte) data.length;
            System.arraycopy(data, 0, out, 2, data.length);
            int sum = 0;
            // Bytes are summed unsigned so values above 127 add correctly.
            for (int i = 0; i < 2 + data.length; i++) sum += out[i] & 0xFF;
            out[2 + data.length] = (byte) (sum & 0xFF);
            return out;
        }

        /**
         * Concatenates each string as a one-byte length followed by its bytes. Example: str8("ab",
         * "xyz") gives [2, a, b, 3, x, y, z].
         */
        public final byte[] str8(String... items) {
            List<Byte> all = new ArrayList<>();
            List<byte[]> encoded = new ArrayList<>(items.length);
            for (String it : items) encoded.add(it.getBytes(TextCharsets.DEFAULT));
            for (byte[] b : encoded) {
                all.add((byte) b.length);
                for (byte x : b) all.add(x);
            }
            byte[] out = new byte[all.size()];
            for (int i = 0; i < out.length; i++) out[i] = all.get(i);
            return out;
        }

        /**
         * Returns (command, strings), or null for a short packet, a length byte past the end, a
         * checksum mismatch, or a string overrunning the payload. Example: [6, 2, 1, 'x', 0x81] →
         * (6, ["x"]), since 6+2+1+120 = 129 = 0x81.
         */
        public final ValuePair decodeResult(byte[] data) {
            // Needs at least command, length and checksum, plus room for the declared payload; the
            // bounds check comes before the checksum loop reads the data.
            if (data.length < 3 || (data[1] & 0xFF) + 3 > data.length) return null;
            int len = data[1] & 0xFF;
            int sum = 0;
            for (int i = 0; i < 2 + len; i++) sum += data[i] & 0xFF;
            if ((sum & 0xFF) != (data[2 + len] & 0xFF)) return null;
            java.util.ArrayList<String> strings = new java.util.ArrayList<>();
            int i = 2;
            while (i < 2 + len) {
                int sl = data[i] & 0xFF;
                i++;
                // Each inner length must fit inside the declared payload, so a malformed prefix
                // rejects the whole packet.
                if (i + sl > 2 + len) return null;
                strings.add(new String(data, i, sl, TextCharsets.DEFAULT));
                i += sl;
            }
            return new ValuePair(data[0] & 0xFF, strings);
        }

        /**
         * Maps Improv error codes to user-facing messages. Unknown codes keep their number, e.g. 9
         * gives "unknown error (9)".
         */
        public final String errorText(int code) {
            switch (code) {
                case 1: return "invalid RPC packet";
                case 2: return "unknown RPC command";
                case 3: return "unable to connect to the Wi-Fi network (check SSID / password)";
                case 4: return "not authorized (press the button on the prop)";
                case 5: return "bad hostname";
                default: return "unknown error (" + code + ")";
            }
        }

        /**
         * The getters give the callback classes in other files access to the private UUIDs.
         */
        public final UUID getCCCD() {
            return ImprovBle.CCCD;
        }

        public final UUID getERROR() {
            return ImprovBle.ERROR;
        }

        public final UUID getRESULT() {
            return ImprovBle.RESULT;
        }

        public final UUID getRPC() {
            return ImprovBle.RPC;
        }

        public final UUID getSERVICE() {
            return ImprovBle.SERVICE;
        }

        public final UUID getSERVICE_DATA() {
            return ImprovBle.SERVICE_DATA;
        }

        public final UUID getSTATE() {
            return ImprovBle.STATE;
        }
    }

    /** One GATT session per operation — connect, MTU, discover, enable notifies, then ready. */
    public final class Session {
        private final String id;
        private final long timeoutMs;
        /**
         * Called once on the main thread with this session when notifications are set up and the
         * state read (or skipped).
         */
        private final Callback1 onReady;
        /**
         * Set by start(); null before that, which makes findCharacteristic and write report
         * failure.
         */
        private BluetoothGatt gatt;
        /**
         * Characteristics still waiting for their CCCD write. Filled in discovery order and
         * drained one per onDescriptorWrite.
         */
        final ArrayQueue pendingCccd = new ArrayQueue();
        /**
         * Handler for the current step. Replaced by each provisioning step; cleared by close() so
         * late notifications are dropped.
         */
        private Callback2 onNotify;
        /**
         * Completion for the single in-flight RPC write. The GATT callback takes and clears it.
         */
        Callback1 writeDone;
        /**
         * Receives connect, disconnect and not-Improv failures.
         */
        Callback1 failCb;
        /**
         * 0 means setup not finished yet, which the connect timer checks. A device state of 0, or
         * a state that could not be read, is stored as -1.
         */
        private int stateValue;
        /**
         * Makes close() idempotent; also checked by the disconnect handler and the connect timer.
         */
        boolean closed;
        private final ImprovGattCallback cb;

        public Session(String id, long timeoutMs, Callback1 onReady) {
            this.id = id;
            this.timeoutMs = timeoutMs;
            this.onReady = onReady;
            cb = new ImprovGattCallback(this, ImprovBle.this);
        }

        /**
         * Enables notifications one characteristic at a time. Android's GATT client runs one
         * operation at a time, so each descriptor write continues from onDescriptorWrite. When the
         * queue is empty, it reads STATE, whose read callback calls onReady.
         */
        @SuppressLint("MissingPermission")
        final void enableNext(BluetoothGatt g) {
            BluetoothGattCharacteristic c = pendingCccd.isEmpty() ? null
                    : (BluetoothGattCharacteristic) pendingCccd.removeFirst();
            if (c == null) {
                BluetoothGattCharacteristic st = findCharacteristic(STATE);
                if (st == null || !g.readCharacteristic(st)) {
                    // No state char to read -> report ready with state -1, so the connect timer
                    // sees setup as finished
                    stateValue = -1;
                    main.post(() -> onReady.invoke(Session.this));
                }
                return;
            }
            // Turns on local delivery; the descriptor write below makes the device actually send
            // notifications.
            g.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor d = c.getDescriptor(CCCD);
            // With no CCCD there is nothing to wait for, so it recurses straight to the next
            // queued characteristic.
            if (d == null) {
                enableNext(g);
                return;
            }
            // API 33 uses the value-taking write; older versions set the value on the descriptor
            // object first.
            if (Build.VERSION.SDK_INT >= 33) {
                GattApi33.writeDescriptor(g, d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(d);
            }
        }

        /**
         * Looks only inside the Improv service, so characteristics elsewhere are never used.
         */
        private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
            if (gatt == null) return null;
            BluetoothGattService svc = gatt.getService(SERVICE);
            return svc != null ? svc.getCharacteristic(uuid) : null;
        }

        /**
         * Resolves the address and starts an LE-only connection; everything after that is driven
         * by the GATT callback. fail is stored before any check so later asynchronous failures
         * reach the same handler.
         */
        @SuppressLint("MissingPermission")
        public final void start(Callback1 fail) {
            failCb = fail;
            if (permissionMissing(false)) {
                fail.invoke(PERMISSION_MISSING);
                return;
            }
            BluetoothAdapter adapter = getAdapter();
            if (adapter == null) {
                fail.invoke("Bluetooth unavailable");
                return;
            }
            BluetoothDevice device;
            try {
                device = adapter.getRemoteDevice(id);
            } catch (Exception e) {
                fail.invoke("invalid device id");
                return;
            }
            // Connect deadline of 15 s, independent of the session's timeoutMs. It fires only if
            // setup has not finished (stateValue still 0) and the session is still open.
            main.postDelayed(() -> {
                if (gatt != null && stateValue == 0 && !closed) {
                    close();
                    fail.invoke("connect timeout");
                }
            }, 15000);
            // autoConnect is false, so Android attempts a direct connection now instead of waiting
            // for the device to appear.
            gatt = device.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE);
        }

        /**
         * Writes one RPC packet with response. done gets true or false once the write completes,
         * or false immediately if the write cannot be queued.
         */
        @SuppressLint("MissingPermission")
        public final void write(byte[] value, Callback1 done) {
            BluetoothGattCharacteristic c = findCharacteristic(RPC);
            if (c == null) {
                done.invoke(false);
                return;
            }
            // Set before writing so onCharacteristicWrite finds it even if the completion arrives
            // before this method returns.
            writeDone = done;
            boolean ok;
            if (Build.VERSION.SDK_INT >= 33) {
                ok = gatt != null && GattApi33.writeCharacteristic(gatt, c, value) == android.bluetooth.BluetoothStatusCodes.SUCCESS;
            } else {
                c.setValue(value);
                c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ok = gatt != null && gatt.writeCharacteristic(c);
            }
            // Cleared so a stale completion cannot fire after the immediate failure is reported.
            if (!ok) {
                writeDone = null;
                done.invoke(false);
            }
        }

        /**
         * Disconnects and releases the GATT handle once. Any exception is swallowed so callers can
         * always call close() on error paths.
         */
        @SuppressLint("MissingPermission")
        public final void close() {
            if (closed) return;
            closed = true;
            onNotify = null;
            try {
                if (gatt != null) gatt.disconnect();
                if (gatt != null) gatt.close();
            } catch (Exception ignored) {
            }
        }

        public final BluetoothGatt getGatt() {
            return gatt;
        }

        public final String getId() {
            return id;
        }

        public final Callback2 getOnNotify() {
            return onNotify;
        }

        public final Callback1 getOnReady() {
            return onReady;
        }

        public final int getStateValue() {
            return stateValue;
        }

        public final long getTimeoutMs() {
            return timeoutMs;
        }

        public final void setGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        public final void setOnNotify(Callback2 onNotify) {
            this.onNotify = onNotify;
        }

        public final void setStateValue(int stateValue) {
            this.stateValue = stateValue;
        }
    }
}
