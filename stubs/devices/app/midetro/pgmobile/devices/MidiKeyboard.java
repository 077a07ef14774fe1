/*
 * Stands in for a USB MIDI keyboard and for the parts of Android's MIDI service that reach it
 * (MidiManager, MidiDevice, MidiOutputPort), which Robolectric lacks: only what MidiIn calls. The
 * keyboard is listed while plugged in, plugging it in or out is reported to the registered device
 * callbacks, and the bytes it is given go to the receivers connected to its output port. Pulled out,
 * it plays nothing and the output port opened on it is gone with its receivers. The
 * shadows are registered in src/test/resources/robolectric.properties.
 */
package app.midetro.pgmobile.devices;

import android.app.Application;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

public final class MidiKeyboard {
    /** The keyboard as the MIDI service describes it: no input port, one output port. */
    static final MidiDeviceInfo INFO = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 0, 1,
            new String[0], new String[]{"out"}, properties(), false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    static boolean plugged;
    static final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
    static final List<MidiReceiver> receivers = new ArrayList<>();

    private static Bundle properties() {
        Bundle b = new Bundle();
        b.putString(MidiDeviceInfo.PROPERTY_NAME, "Keyboard");
        b.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "Midetro");
        return b;
    }

    /** Puts the MIDI service into the app's world, with the keyboard plugged in and nothing connected. */
    public static void install(Application app) {
        plugged = true;
        callbacks.clear();
        receivers.clear();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService(Context.MIDI_SERVICE, Shadow.newInstanceOf(MidiManager.class));
    }

    /** Plugs the keyboard in or out; each device callback hears of it on its handler. */
    public static void plug(boolean in) {
        plugged = in;
        if (!in) receivers.clear();
        callbacks.forEach((cb, handler) -> handler.post(() -> {
            if (in) cb.onDeviceAdded(INFO);
            else cb.onDeviceRemoved(INFO);
        }));
    }

    /** Plays these bytes: every receiver connected to the output port gets them, if plugged in. */
    public static void send(byte[] bytes) {
        if (!plugged) return;
        try {
            for (MidiReceiver r : new ArrayList<>(receivers)) r.send(bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implements(MidiManager.class)
    public static class ShadowMidiManager {
        @Implementation
        protected void registerDeviceCallback(MidiManager.DeviceCallback cb, Handler handler) {
            callbacks.put(cb, handler);
        }

        @Implementation
        protected void unregisterDeviceCallback(MidiManager.DeviceCallback cb) {
            callbacks.remove(cb);
        }

        @Implementation
        protected MidiDeviceInfo[] getDevices() {
            return plugged ? new MidiDeviceInfo[]{INFO} : new MidiDeviceInfo[0];
        }

        /** Answers later on the handler, as the service does; a keyboard gone by then does not open. */
        @Implementation
        protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
            handler.post(() -> listener.onDeviceOpened(
                    plugged && info.getId() == INFO.getId() ? Shadow.newInstanceOf(MidiDevice.class) : null));
        }
    }

    @Implements(MidiDevice.class)
    public static class ShadowMidiDevice {
        @Implementation
        protected MidiOutputPort openOutputPort(int index) {
            return Shadow.newInstanceOf(MidiOutputPort.class);
        }

        /** The device holds nothing open of its own: its ports are closed one by one. */
        @Implementation
        protected void close() {
        }
    }

    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        private MidiReceiver receiver;

        @Implementation
        protected void onConnect(MidiReceiver r) {
            receiver = r;
            receivers.add(r);
        }

        @Implementation
        protected void close() {
            receivers.remove(receiver);
        }
    }
}
