/*
 * Checks how files reach the app: an 'open' line or a SEND intent yields an openFile event whose
 * path can be read back. takeOpenFiles hands the pending paths over once. shareFile shares a file
 * under $cache but not one outside it. OpenFileActivity's consume takes a VIEW intent's file only
 * once.
 */
package app.midetro.pgmobile;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    static String read(String path) throws Exception {
        // Uses the default charset on both sides, as file() writes the name the same way.
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    static File file(String name) throws Exception {
        // Each file gets a fresh temp folder and holds its own name as content, so reading a path
        // back shows which file arrived.
        File f = new File(Files.createTempDirectory("in").toFile(), name);
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    @Test
    public void openThenTakeOpenFiles() throws Exception {
        Host host = new Host(null);
        String out = host.run("open " + file("a.txt"));
        // The event's JSON follows its prefix, so stripping the prefix leaves an object with the
        // path.
        String path = new JSONObject(out.replace("event openFile ", "")).getString("path");
        assertEquals("a.txt", read(path));
        assertTrue(host.run("takeOpenFiles {}").contains(JSONObject.quote(path)));
        // The second call finds the list emptied by the first.
        assertTrue(host.run("takeOpenFiles {}").contains("\"paths\":[]"));
    }

    @Test
    public void onNewIntent() throws Exception {
        Host host = new Host(null);
        host.plugin.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("b.txt"))));
        // onNewIntent returns nothing, so the event is read from the last printed line.
        String event = host.printed.get(host.printed.size() - 1);
        assertEquals("b.txt", read(new JSONObject(event.replace("event openFile ", "")).getString("path")));
    }

    // FileProvider keeps its roots statically from its first use, and each test has another
    // data folder: only this test may use it.
    @Test
    public void shareFile() {
        Host host = new Host(null);
        String in = host.run("shareFile {\"path\":\"$cache/c.txt\",\"mime\":\"text/plain\"}");
        assertTrue(in.contains("{\"shared\":true}") && in.contains("started android.intent.action.CHOOSER"));
        // A path outside $cache gives shared false.
        assertTrue(host.run("shareFile {\"path\":\"/tmp/c.txt\"}").contains("{\"shared\":false}"));
    }

    @Test
    public void consumeRules() throws Exception {
        Activity a = Robolectric.setupActivity(Activity.class);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("d.txt")));
        assertTrue(OpenFileActivity.Companion.consume(view, a).endsWith("/d.txt"));
        // The same intent a second time gives null because consume takes it only once.
        assertNull(OpenFileActivity.Companion.consume(view, a));
        assertNull(OpenFileActivity.Companion.consume(new Intent(Intent.ACTION_MAIN), a));
    }
}
