package app.midetro.pgmobile;

import android.content.Context;

import app.tauri.plugin.JSObject;

import unnamed.Callback2;

public final class MidiIn {
    public MidiIn(Context ctx, Callback2 emit) {}
    public void start() {}
    public void stop() {}
    public JSObject list() { return new JSObject(); }
    public void open(String id, Callback2 callback) {}
}
