import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** More games: offered when GetMoreGamesLink is set; choosing it hands the link to the phone. */
public class MoreGamesTest {
    @Test
    public void theLinkGoesToPlatformRequestAndTheMidletEnds() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true));
        try {
            Phone.startToMainMenu("GetMoreGamesLink: http://localhost/more-games");
            assertEquals(46, InputListener.mainMenuIds[6]);
            Phone.choose(46);
            Phone.waitFor("the MIDlet to end", () -> (Boolean) Phone.get(Screen.midlet, "destroyed"));
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString().contains("handle the following URL: http://localhost/more-games"));
    }
}
