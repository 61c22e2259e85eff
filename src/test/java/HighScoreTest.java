import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Time up with a score above the table's last entry: the name screen, then the table. */
public class HighScoreTest {
    @Test
    public void aNewHighScoreIsNamedSavedAndShownAfterARestart() throws Exception {
        Phone.startToMainMenu();
        Phone.startGame(0, 0);
        Phone.waitFor("the round to start", () -> WhackAMoleGame.roundActive);
        WhackAMoleGame.score = 60000;
        WhackAMoleGame.timeLeft = 0;
        Phone.waitFor("the name screen", () -> WhackAMoleGame.screenState == 30);
        // Letters from text 39: pick A and B, delete B with the right soft key, pick B again,
        // then step left past the first letter to OK.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, WhackAMoleGame.pickedCount);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(InputListener.mainMenuIds);
        assertEquals(60000, WhackAMoleGame.scoreTable[0][0]);
        assertEquals(50000, WhackAMoleGame.scoreTable[0][1]);

        // A restart keeps only the record store: drop the tables held in memory, then open the
        // classic table from the High scores menu.
        Phone.setGame("scoreEntries", new LocalizedText[4][10]);
        java.lang.reflect.Field records = ItemTable.class.getDeclaredField("records");
        records.setAccessible(true);
        records.set(null, null);
        Phone.choose(36);
        Phone.waitForHeader(81);
        while (Phone.selectedIndex() != 0)
            Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForHeader(36);
        MenuItem[] rows = ((InputListener) Screen.currentScene).items;
        assertEquals("AB", Phone.text(rows[0]));
        assertEquals("60000", Phone.text(rows[1]));
        assertEquals(WhackAMoleGame.highScoreNames[0], Phone.text(rows[2]));
    }
}
