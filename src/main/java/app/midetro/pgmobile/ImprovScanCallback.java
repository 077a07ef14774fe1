/*
 * Collects Improv devices found during a scan into ImprovBle.seen. It keeps advertisements that
 * list the Improv service UUID or carry Improv service data, and reports scan failures to the
 * caller on the main thread.
 */
package app.midetro.pgmobile;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import app.tauri.plugin.JSObject;

import java.util.List;

import app.midetro.pgmobile.util.Callback2;
import app.midetro.pgmobile.util.EmptyItems;

public final class ImprovScanCallback extends ScanCallback {
    final ImprovBle ble;
    final Callback2 callback;

    public ImprovScanCallback(ImprovBle ble, Callback2 callback) {
        this.ble = ble;
        this.callback = callback;
    }

    @Override
    public void onScanFailed(int errorCode) {
        this.ble.main.post(() -> onScanFailed$lambda$0(this.callback, errorCode));
    }

    private static final void onScanFailed$lambda$0(Callback2 callback, int errorCode) {
        callback.invoke(EmptyItems.INSTANCE, "BLE scan failed (" + errorCode + ")");
    }

    @Override
    public void onScanResult(int callbackType, ScanResult r) {
        ScanRecord rec = r.getScanRecord();
        byte[] sd = rec != null ? rec.getServiceData(new ParcelUuid(ImprovBle.Companion.getSERVICE_DATA())) : null;
        List<ParcelUuid> serviceUuids = rec != null ? rec.getServiceUuids() : null;
        // Both checks are needed: the scan filter matches the service UUID, and service-data-only
        // advertisements are also accepted here.
        boolean ours = (serviceUuids != null && serviceUuids.contains(new ParcelUuid(ImprovBle.Companion.getSERVICE()))) || sd != null;
        if (!ours) {
            return;
        }
        JSObject d = new JSObject();
        d.put("id", r.getDevice().getAddress());
        // Name falls back from the advertised name to the system's cached device name, then to the
        // address, so "name" is never null.
        String name = rec != null ? rec.getDeviceName() : null;
        if (name == null) {
            name = r.getDevice().getName();
        }
        if (name == null) {
            name = r.getDevice().getAddress();
        }
        d.put("name", name);
        d.put("rssi", r.getRssi());
        // State and capabilities are set only when the service data has at least two bytes;
        // otherwise the keys are absent.
        if (sd != null && sd.length >= 2) {
            d.put("state", sd[0] & 255);
            d.put("capabilities", sd[1] & 255);
        }
        // Same lock as the timed completion in ImprovBle.scan, which copies the map while the scan
        // may still deliver results.
        synchronized (this.ble.seen) {
            this.ble.seen.put(r.getDevice().getAddress(), d);
        }
    }
}
