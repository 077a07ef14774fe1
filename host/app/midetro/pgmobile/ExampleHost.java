/*
 * Starts the example host on a command file, under Robolectric as the tests run:
 *   mvn -q test -Dtest=ExampleHost -Dcommands=example/commands.txt
 * Not part of the test suite (its name matches no test pattern).
 */
package app.midetro.pgmobile;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands", "example/commands.txt")))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) System.out.println("> " + line);
            host.run(line);
        }
    }
}
