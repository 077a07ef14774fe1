/*
 * Checks MIDI input through Host lines. It covers listing, opening a device and receiving its
 * messages as events until destroy, and plug and unplug events. It also covers open failures for
 * an unknown id or a device that is gone, and a MidiIn built with no MIDI service.
 */
package app.midetro.pgmobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidiInTest {
    /**
     * JSON for the one keyboard that each Host lists, repeated in the list, open and plug replies.
     */
    static final String KEYS = "{\"id\":\"1\",\"name\":\"Keyboard\",\"manufacturer\":\"Midetro\",\"outputs\":1}";

    @Test
    public void midiDevices() {
        assertEquals("reply midiDevices {\"devices\":[" + KEYS + "]}", new Host(null).run("midiDevices {}"));
    }

    @Test
    public void midiOpenDeliversUntilDestroy() {
        Host h = new Host(null);
        assertEquals("reply midiOpen " + KEYS, h.run("midiOpen {\"id\":\"1\"}"));
        // The hex bytes 90 3C 64 arrive as decimal 144, 60, 100.
        assertEquals("event midiMessage {\"id\":\"1\",\"data\":[144,60,100]}", h.run("midi-send 90 3C 64"));
        h.run("destroy");
        // After destroy, neither messages nor unplugging produce events, so both outputs together
        // are empty.
        assertEquals("", h.run("midi-send 90 3C 64") + h.run("midi-unplug"));
    }

    @Test
    public void midiOpenUnknownId() {
        assertEquals("rejected midiOpen unknown MIDI device: 9", new Host(null).run("midiOpen {\"id\":\"9\"}"));
    }

    @Test
    public void plugging() {
        Host h = new Host(null);
        assertEquals("event midiDeviceRemoved " + KEYS, h.run("midi-unplug"));
        assertEquals("event midiDeviceAdded " + KEYS, h.run("midi-plug"));
    }

    // A device gone before it opens fails the open.
    @Test
    public void openOfDeviceGoneFails() {
        Host h = new Host(null);
        String[] err = {null};
        // Only the error is captured; the open is still pending when the unplug line runs.
        new MidiIn(h.app, null).open("1", (r, e) -> err[0] = (String) e);
        h.run("midi-unplug");
        assertEquals("MIDI device failed to open: 1", err[0]);
    }

    // With no MIDI service nothing is listed or opened, and start and stop do nothing.
    @Test
    public void withoutMidi() {
        MidiIn in = new MidiIn(RuntimeEnvironment.getApplication(), null);
        String[] err = {null};
        in.start();
        in.open("1", (r, e) -> err[0] = (String) e);
        in.stop();
        // Joins list() and the error so that one assertion checks both.
        assertEquals("{\"devices\":[]} unknown MIDI device: 1", in.list() + " " + err[0]);
    }
}
