package app.midetro.pgmobile.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/** The API 33 BluetoothGatt writes that take the value; each returns the status code. */
@SuppressLint("MissingPermission")
public final class GattApi33 {
    private GattApi33() {}

    public static int writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor d, byte[] value) {
        return gatt.writeDescriptor(d, value);
    }

    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        return gatt.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
}
