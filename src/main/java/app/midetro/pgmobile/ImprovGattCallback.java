/*
 * Moves a Session through its connection stages and forwards device events to it. A connection
 * triggers an MTU request, the MTU reply triggers service discovery, discovery queues the Improv
 * notify characteristics, and each descriptor write advances Session.enableNext until the state
 * read calls onReady. Notifications, reads and write completions arrive on a Binder thread and are
 * posted to the main handler before touching session callbacks. An unexpected disconnect or a
 * missing service closes the session and reports through its failCb.
 */
package app.midetro.pgmobile;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import java.util.UUID;

import app.midetro.pgmobile.util.Callback1;
import app.midetro.pgmobile.util.Callback2;
import app.midetro.pgmobile.util.ListUtil;

/**
 * GATT callback driving a session — connect, MTU, discover, enable notifies, then ready.
 */
public final class ImprovGattCallback extends BluetoothGattCallback {
    final ImprovBle.Session session;
    final ImprovBle ble;

    public ImprovGattCallback(ImprovBle.Session session, ImprovBle ble) {
        this.session = session;
        this.ble = ble;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // 2 and 0 are BluetoothProfile's connected and disconnected states; the MTU request
        // continues the setup chain in onMtuChanged.
        if (newState == 2) {
            g.requestMtu(185);
            return;
        }
        // A disconnect caused by our own close() is ignored; only unexpected drops report the GATT
        // status.
        if (newState == 0) {
            if (this.session.closed) {
                return;
            }
            this.session.close();
            this.ble.main.post(() -> onConnectionStateChange$lambda$0(session, status));
        }
    }

    private static final void onConnectionStateChange$lambda$0(ImprovBle.Session session, int status) {
        Callback1 failCb = session.failCb;
        if (failCb != null) {
            failCb.invoke("disconnected (status " + status + ")");
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        // Discovery starts whatever the MTU status was, so a refused MTU does not stall setup.
        g.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        // Without the Improv service the device is rejected before any write.
        BluetoothGattService svc = g.getService(ImprovBle.Companion.getSERVICE());
        if (svc == null) {
            this.session.close();
            this.ble.main.post(() -> onServicesDiscovered$lambda$1(session));
            return;
        }
        // Queued in STATE, ERROR, RESULT order, skipping absent ones; enableNext then processes
        // them one at a time.
        Iterable<UUID> uuids = (Iterable<UUID>) ListUtil.listOf(new UUID[]{ImprovBle.Companion.getSTATE(),
                ImprovBle.Companion.getERROR(), ImprovBle.Companion.getRESULT()});
        for (UUID u : uuids) {
            BluetoothGattCharacteristic c = svc.getCharacteristic(u);
            if (c != null) {
                this.session.pendingCccd.addLast(c);
            }
        }
        this.session.enableNext(g);
    }

    private static final void onServicesDiscovered$lambda$1(ImprovBle.Session session) {
        Callback1 failCb = session.failCb;
        if (failCb != null) {
            failCb.invoke("not an Improv device");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        this.session.enableNext(g);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        // Older Android overload: the value is taken from the characteristic. A null value is
        // dropped.
        byte[] value = c.getValue();
        if (value == null) {
            return;
        }
        this.ble.main.post(() -> onCharacteristicChanged$lambda$3(session, c, value));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        // Newer overload that passes the value directly.
        this.ble.main.post(() -> onCharacteristicChanged$lambda$3(session, c, value));
    }

    private static final void onCharacteristicChanged$lambda$3(ImprovBle.Session session, BluetoothGattCharacteristic characteristic, byte[] value) {
        // A null handler means the session is closed or not yet handling notifications, so the
        // event is discarded.
        Callback2 onNotify = session.getOnNotify();
        if (onNotify != null) {
            UUID uuid = characteristic.getUuid();
            onNotify.invoke(uuid, value);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        onRead(value);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // Older read overload: a missing value counts as empty, which becomes state -1.
        byte[] value = c.getValue();
        if (value == null) {
            value = new byte[0];
        }
        onRead(value);
    }

    private final void onRead(byte[] value) {
        // Examples: a read of [4] stores 4; [0] or an empty read stores -1, so the connect timer
        // stops treating the session as pending.
        this.session.setStateValue(value.length != 0 ? value[0] & 255 : 0);
        // 0 means "not read yet" to the connect timeout, so mark a read state of 0 as -1
        if (this.session.getStateValue() == 0) {
            this.session.setStateValue(-1);
        }
        Handler handler = this.ble.main;
        handler.post(() -> onRead$lambda$4(session));
    }

    private static final void onRead$lambda$4(ImprovBle.Session session) {
        session.getOnReady().invoke(session);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // Takes and clears the pending completion before posting, so the next write can install
        // its own. Status 0 is GATT success.
        Callback1 done = this.session.writeDone;
        this.session.writeDone = null;
        this.ble.main.post(() -> onCharacteristicWrite$lambda$5(done, status));
    }

    private static final void onCharacteristicWrite$lambda$5(Callback1 done, int status) {
        if (done != null) {
            done.invoke(status == 0);
        }
    }
}
