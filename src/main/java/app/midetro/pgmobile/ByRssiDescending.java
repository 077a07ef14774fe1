/*
 * Orders scan descriptors by descending "rssi", treating a missing value as -127, so for example
 * -40 sorts ahead of -70.
 */
package app.midetro.pgmobile;

import app.tauri.plugin.JSObject;

import java.util.Comparator;

public final class ByRssiDescending<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        // Descending by signal strength
        Integer rssi2 = ((JSObject) t2).optInt("rssi", -127);
        Integer rssi1 = ((JSObject) t).optInt("rssi", -127);
        return rssi2.compareTo(rssi1);
    }
}
