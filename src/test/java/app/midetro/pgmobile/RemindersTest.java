package app.midetro.pgmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    // The clock starts near 100 ms: "p" is past, "" is dropped by notifySchedule.
    static final String FOUR = "notifySchedule {\"reminders\":[{\"id\":\"a\",\"atMs\":5000.9,\"title\":\"T\",\"body\":\"B\"},"
            + "{\"id\":\"b\",\"atMs\":9000,\"title\":\"U\",\"body\":\"C\",\"url\":\"https://x.y/\"},{\"id\":\"\",\"atMs\":9000},{\"id\":\"p\",\"atMs\":50}]}";

    @Test
    public void request() {
        Host h = new Host(null);
        h.run("grant");
        assertTrue(h.run("notifyRequest {}").contains("\"permission\":\"granted\""));
    }

    // Past reminders get no alarm, atMs loses its fraction, ids that fromJson rejects are not
    // kept, and a new list replaces the old alarms.
    @Test
    public void schedule() {
        Host h = new Host(null);
        assertTrue(h.run(FOUR).contains("\"scheduled\":2"));
        assertEquals(5000, Reminders.INSTANCE.pending(h.app).get(0).getAtMs());
        assertEquals(0, Reminders.INSTANCE.schedule(h.app, List.of(new Reminder("", 9000, "T", "B", null))));
        assertEquals("", h.run("wait 10000"));
    }

    // The store survives into a new Host.
    @Test
    public void status() {
        new Host(null).run(FOUR);
        assertTrue(new Host(null).run("notifyStatus {}").contains("\"scheduled\":2"));
    }

    // Each alarm posts its notification; a tap opens the url.
    @Test
    public void notification() {
        Host h = new Host(null);
        h.run(FOUR);
        assertEquals("notification T B", h.run("wait 6000"));
        assertTrue(h.run("notifyStatus {}").contains("\"scheduled\":1"));
        assertEquals("notification U C", h.run("wait 4000"));
        NotificationManager nm = (NotificationManager) h.app.getSystemService("notification");
        assertEquals("https://x.y/", shadowOf(shadowOf(nm).getNotification("b".hashCode()).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void cancelAll() {
        Host h = new Host(null);
        h.run(FOUR);
        h.run("notifyCancelAll {}");
        assertTrue(h.run("notifyStatus {}").contains("\"scheduled\":0"));
        assertEquals("", h.run("wait 10000"));
    }
}
