/*
 * Starts the MIDlet with no extra files and polls pixel (5,300) for up to 20 s until it reports
 * 203060, having earlier reported ffffff. It then sends soft key -6, waits for the MIDlet to be
 * destroyed, and checks that the output names no exception.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** The MIDlet starts on the shipped files, the splash gives way to the game's screen, a soft key leaves. */
public class StartTest {
    @Test
    public void splashGivesWayToTheGameAndASoftKeyLeaves() throws Exception {
        MidletRunner midlet = MidletRunner.start(Collections.<String, byte[]>emptyMap());
        try {
            long end = System.currentTimeMillis() + 20000;
            String shown = "";
            while (!shown.contains("pixel 5 300 = 203060") && System.currentTimeMillis() < end) {
                midlet.send("pixel 5 300");
                Thread.sleep(200);
                shown = midlet.output();
            }
            // Both colours are found in one output string, so it holds every earlier reply as well
            // as the latest.
            assertTrue("splash then game screen:\n" + shown, shown.contains("pixel 5 300 = ffffff") && shown.contains("pixel 5 300 = 203060"));
            midlet.send("key -6");
            midlet.waitFor("MIDlet destroyed", 10000);
            assertTrue("no exception:\n" + midlet.output(), !midlet.output().contains("Exception"));
        } finally {
            midlet.stop();
        }
    }
}
