/*
 * Stands in for an Improv Wi-Fi device in BLE range (a prop waiting for the show's Wi-Fi), on
 * Robolectric's Bluetooth shadows: it advertises the Improv service with [state, capabilities],
 * serves the Improv GATT service on each connection the app opens and answers every RPC write from
 * the packet and its own state. The host puts it in range and presses its button.
 */
package app.midetro.pgmobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class ImprovDevice {
    private static final UUID SERVICE = UUID.fromString("00467768-6228-2272-4663-277478268000");
    private static final UUID STATE = UUID.fromString("00467768-6228-2272-4663-277478268001");
    private static final UUID ERROR = UUID.fromString("00467768-6228-2272-4663-277478268002");
    private static final UUID RPC = UUID.fromString("00467768-6228-2272-4663-277478268003");
    private static final UUID RESULT = UUID.fromString("00467768-6228-2272-4663-277478268004");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String ssid, password;
    private String name;
    /** 1 authorization required, 2 authorized, 3 provisioning, 4 provisioned. */
    private int state;
    /** The advertised service data [state, capabilities]: the scan record's own array, so it follows the state. */
    private final byte[] adv;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The app's current connection and its callback. */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** An RPC that came while authorization was required. */
    private byte[] held;

    public ImprovDevice(String address, String name, int rssi, String ssid, String password, boolean auth) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        this.name = name;
        this.ssid = ssid;
        this.password = password;
        shadowOf(device).setName(name);
        // Advertisement: flags, the 128-bit service UUID (little-endian), service data 0x4677
        // [state, capabilities 1 = identify].
        ByteBuffer b = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        b.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        b.put(new byte[]{5, 0x16, 0x77, 0x46, 0, 1});
        ScanRecord record = ScanRecord.parseFromBytes(b.array());
        adv = record.getServiceData(ParcelUuid.fromString("00004677-0000-1000-8000-00805f9b34fb"));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos()));
        for (UUID u : new UUID[]{STATE, ERROR, RPC, RESULT}) {
            BluetoothGattCharacteristic c = u == RPC
                    ? new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
                    : new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            if (u != RPC) c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        setState(auth ? 1 : 2);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** The button on the prop: authorizes it, and it carries on with what it was sent meanwhile. */
    public void press() {
        if (state != 1) return;
        setState(2);
        byte[] p = held;
        held = null;
        if (p != null) rpc(p);
    }

    /** A new connection from the app: serve the service on it and answer once connectGatt has returned. */
    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt s = shadowOf(g);
        gatt = g;
        app = s.getGattCallback();
        s.setGattCallback(new Link());
        s.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) s.allowCharacteristicNotification(c);
        main.post(() -> s.notifyConnection(device.getAddress()));
    }

    /** Decodes one RPC write by the Improv layout and answers it. */
    private void rpc(byte[] p) {
        if (state == 1) {
            held = p;
            return;
        }
        List<String> s = strings(p);
        if (s == null) {
            notify(ERROR, (byte) 1);
            return;
        }
        switch (p[0]) {
            case 1:
                // Wi-Fi settings: it tries the network it was given a moment later.
                boolean ok = s.size() == 2 && s.get(0).equals(ssid) && s.get(1).equals(password);
                setState(3);
                main.postDelayed(() -> {
                    if (ok) {
                        setState(4);
                        result(1, "http://" + name.toLowerCase().replaceAll("[^a-z0-9]+", "-") + ".local");
                    } else {
                        notify(ERROR, (byte) 3);
                        setState(2);
                    }
                }, 1000);
                break;
            case 2:
                break; // identify: it blinks
            case 3:
                result(3, "pgprop", "1.0", "ESP32", name);
                break;
            case 6:
                name = s.get(0);
                shadowOf(device).setName(name);
                result(6);
                break;
            default:
                notify(ERROR, (byte) 2);
        }
    }

    /**
     * The payload's length-prefixed strings, or null when the packet breaks the layout (command,
     * length, payload, checksum).
     */
    private static List<String> strings(byte[] p) {
        if (p.length < 3 || (p[1] & 255) + 3 != p.length) return null;
        if (checksum(p) != (p[p.length - 1] & 255)) return null;
        List<String> out = new ArrayList<>();
        for (int i = 2; i < p.length - 1; i += 1 + (p[i] & 255)) {
            if (i + 1 + (p[i] & 255) > p.length - 1) return null;
            out.add(new String(p, i + 1, p[i] & 255, UTF_8));
        }
        return out;
    }

    /** Sends a RESULT for command in the RPC layout, carrying the strings. */
    private void result(int command, String... items) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(command);
        b.write(0);
        for (String it : items) {
            byte[] x = it.getBytes(UTF_8);
            b.write(x.length);
            b.write(x, 0, x.length);
        }
        b.write(0);
        byte[] p = b.toByteArray();
        p[1] = (byte) (p.length - 3);
        p[p.length - 1] = (byte) checksum(p);
        notify(RESULT, p);
    }

    /** The low byte of the sum of the bytes before the packet's last, which holds the checksum. */
    private static int checksum(byte[] p) {
        int sum = 0;
        for (int i = 0; i < p.length - 1; i++) sum += p[i] & 255;
        return sum & 255;
    }

    private void setState(int s) {
        state = s;
        adv[0] = (byte) s;
        notify(STATE, (byte) s);
    }

    /** Sets the characteristic's value and, while the app is connected, notifies it. */
    private void notify(UUID uuid, byte... value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        c.setValue(value);
        if (gatt != null && shadowOf(gatt).isConnected()) app.onCharacteristicChanged(gatt, c, value);
    }

    /** Passes the connection's events on to the app, and takes each RPC write as the device gets it. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] p = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            main.post(() -> rpc(p));
        }
    }
}
