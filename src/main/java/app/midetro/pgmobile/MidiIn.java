/*
 * MIDI input through Android's MidiManager, handed to the plugin as events: midiDeviceAdded and
 * midiDeviceRemoved carry a device descriptor, midiMessage carries the device id and the message
 * bytes. On a phone without MIDI there is no manager: start and stop do nothing, list is empty and
 * every open fails as an unknown device.
 */
package app.midetro.pgmobile;

import android.content.Context;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.midetro.pgmobile.util.Callback2;

public final class MidiIn {
    private final MidiManager manager;
    private final Callback2 emit;
    /** Device callbacks and opened devices are delivered here. */
    final Handler main = new Handler(Looper.getMainLooper());
    /** The ports and devices open has opened, closed by stop. */
    private final List<Closeable> opened = new ArrayList<>();
    private final MidiManager.DeviceCallback devices = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo info) {
            emit.invoke("midiDeviceAdded", describe(info));
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo info) {
            emit.invoke("midiDeviceRemoved", describe(info));
        }
    };

    public MidiIn(Context ctx, Callback2 emit) {
        this.manager = (MidiManager) ctx.getSystemService(Context.MIDI_SERVICE);
        this.emit = emit;
    }

    public void start() {
        if (manager != null) manager.registerDeviceCallback(devices, main);
    }

    public void stop() {
        if (manager != null) manager.unregisterDeviceCallback(devices);
        for (Closeable c : opened) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
        opened.clear();
    }

    /** {devices: [descriptor]} for the devices attached now. */
    public JSObject list() {
        JSArray list = new JSArray();
        if (manager != null) {
            for (MidiDeviceInfo info : manager.getDevices()) list.put(describe(info));
        }
        JSObject out = new JSObject();
        out.put("devices", list);
        return out;
    }

    /**
     * Opens output port 0 of the device with this id and answers with its descriptor; from then on
     * each message it sends is emitted as midiMessage. The answer comes on the main thread, except
     * for an unknown id, which is answered at once.
     */
    public void open(String id, Callback2 callback) {
        MidiDeviceInfo found = null;
        if (manager != null) {
            for (MidiDeviceInfo info : manager.getDevices()) {
                if (String.valueOf(info.getId()).equals(id)) found = info;
            }
        }
        if (found == null) {
            callback.invoke(null, "unknown MIDI device: " + id);
            return;
        }
        MidiDeviceInfo info = found;
        manager.openDevice(info, device -> {
            // A null device did not open; a device without an output port gives a null port.
            if (device != null) opened.add(device);
            MidiOutputPort port = device == null ? null : device.openOutputPort(0);
            if (port == null) {
                callback.invoke(null, "MIDI device failed to open: " + id);
                return;
            }
            port.connect(new MidiReceiver() {
                @Override
                public void onSend(byte[] msg, int offset, int count, long timestamp) {
                    JSArray data = new JSArray();
                    for (int i = offset; i < offset + count; i++) data.put(msg[i] & 0xFF);
                    JSObject event = new JSObject();
                    event.put("id", id);
                    event.put("data", data);
                    emit.invoke("midiMessage", event);
                }
            });
            // Ports go first, so stop closes each before its device.
            opened.add(0, port);
            callback.invoke(describe(info), null);
        }, main);
    }

    /** {id, name, manufacturer, outputs}: outputs is the number of output ports. */
    private static JSObject describe(MidiDeviceInfo info) {
        Bundle props = info.getProperties();
        JSObject out = new JSObject();
        out.put("id", String.valueOf(info.getId()));
        out.put("name", props.getString(MidiDeviceInfo.PROPERTY_NAME));
        out.put("manufacturer", props.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER));
        out.put("outputs", info.getOutputPortCount());
        return out;
    }
}
