import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * More games: offered when GetMoreGamesLink is set; choosing it hands the link to the phone, and the
 * game ends only if the phone needs it to (the emulator does not).
 */
public class MoreGamesTest {
    @Test
    public void theLinkGoesToPlatformRequestAndTheGameGoesOn() throws Exception {
        // The handed-on link shows up only as console text, so System.out is captured here and
        // always restored in finally.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true));
        try {
            Phone.startToMainMenu("GetMoreGamesLink: http://localhost/more-games");
            // The seventh main-menu entry is More games (46) only because GetMoreGamesLink is set
            // above.
            assertEquals(46, InputListener.mainMenuIds[6]);
            Phone.choose(46);
            Phone.waitFor("the link handed on", () -> console.toString().contains("handle the following URL: http://localhost/more-games"));
            Phone.waitForMenu(InputListener.mainMenuIds);
            // The MIDlet must not be destroyed, since the emulator does not need the game to end.
            assertFalse((Boolean) Phone.get(Screen.midlet, "destroyed"));
        } finally {
            System.setOut(out);
        }
    }
}
