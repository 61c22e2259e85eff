import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Classic mode at difficulty 0: strikes, items, a round, drawing, the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * One game is started for the whole class. The methods run in name order because each builds
     * on the state the previous one left.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        Phone.startGame(0, 0);
        Phone.waitFor("the round to start", () -> WhackAMoleGame.roundActive);
    }

    private static int quota() {
        return (Integer) Phone.game("quota");
    }

    @Test
    public void a_strikes() {
        // A hole that is down is a miss: no score, and a running combo breaks.
        Phone.hole(0)[3] = 0;
        Phone.hole(0)[2] = 0;
        Phone.hole(0)[5] = -1;
        Phone.hole(0)[6] = 0;
        ((WhackAMoleGame) Sprite.owner).comboCount = 5;
        int score = WhackAMoleGame.score;
        Phone.strike(0);
        assertEquals(score, WhackAMoleGame.score);
        assertEquals(0, ((WhackAMoleGame) Sprite.owner).comboCount);

        // A hittable mole: one kill.
        int quota = quota();
        Phone.raise(1, 0);
        Phone.strike(1);
        Phone.waitFor("the kill", () -> quota() == quota - 1);
        assertTrue(WhackAMoleGame.score > score);

        // A tough mole takes two hits with the plain mallet.
        Phone.raise(2, 1);
        Phone.strike(2);
        assertEquals("still up", 3, Phone.hole(2)[2]);
        assertEquals(quota - 1, quota());
        Phone.strike(2);
        Phone.waitFor("the second kill", () -> quota() == quota - 2);

        // Extra time and score.
        int time = WhackAMoleGame.timeLeft;
        int before = WhackAMoleGame.score;
        Phone.raise(3, 2);
        Phone.strike(3);
        Phone.waitFor("the bonus", () -> WhackAMoleGame.score == before + 27 * 79);
        assertTrue(WhackAMoleGame.timeLeft >= time + 5 - 1);

        // Fast mallet, then strong mallet: a tough mole then falls at the first hit.
        Phone.raise(4, 5);
        Phone.strike(4);
        assertEquals(1, Phone.game("actionKind"));
        Phone.raise(4, 4);
        Phone.strike(4);
        assertEquals(2, Phone.game("actionKind"));
        Phone.raise(0, 1);
        Phone.strike(0);
        // The items struck at holes 3 and 4 leave the quota alone, so this kill is the third one
        // counted.
        Phone.waitFor("one-hit kill", () -> quota() == quota - 3);
    }

    @Test
    public void b_classicRound() {
        // Once the quota is used up, each kill parks its hole; with all five parked the round
        // ends, the time left is turned into score and carries into the next round plus 17 s.
        Phone.setGame("quota", 5);
        int score = WhackAMoleGame.score;
        for (int i = 0; i < 5; i++) {
            int hole = i;
            Phone.raise(hole, 0);
            Phone.strike(hole);
            // The round can end before the last hole is seen parked, so either condition ends the
            // wait.
            Phone.waitFor("hole " + hole + " parked", () -> Phone.hole(hole)[5] == -1 || WhackAMoleGame.roundOver);
        }
        Phone.waitFor("the round to end", () -> WhackAMoleGame.roundOver);
        // savedTime is used once it is 0 or more; otherwise timeLeft is read instead.
        int time = (Integer) Phone.game("savedTime") >= 0 ? (Integer) Phone.game("savedTime") : WhackAMoleGame.timeLeft;
        Phone.waitFor("the next round", () -> !WhackAMoleGame.roundOver);
        assertEquals(1, Phone.game("rounds"));
        assertEquals("2 + difficulty more targets", 10, quota());
        assertEquals(time + 17, WhackAMoleGame.timeLeft, 1);
        assertTrue("time left became score", WhackAMoleGame.score > score + 5 * 402 + time * 4);
    }

    @Test
    public void bb_aNegativeFrameIsDrawnMirrored() {
        int[] drawn = new int[1];
        Graphics g = new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                drawn[0] = 0;
            }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
                drawn[0] = transform;
            }
        };
        SpriteResource mole = ((SpriteResource[]) Phone.game("sprites"))[4];
        // {frame, transform, the transform drawn}: 7 is 5 (rotated 90) mirrored.
        int[][] cases = { { 1, 0, 0 }, { -1, 0, 2 }, { 1, 2, 2 }, { -1, 2, 0 }, { -1, 5, 7 } };
        // A negative frame toggles mirroring, so transforms 0 and 2 swap places and 5 becomes 7.
        for (int[] c : cases) {
            drawn[0] = -1;
            mole.drawFrame(g, 0, 0, c[0], c[1]);
            assertEquals("frame " + c[0] + ", transform " + c[1], c[2], drawn[0]);
        }
    }

    @Test
    public void bc_theWobbleTableTakesNegativeAngles() {
        // Results are fixed point with 256 as 1.0: sin(-90°) is -1 and gives -256, and cos(-360°)
        // is 1 and gives 256.
        assertEquals(-256, Sprite.sinFixed(-90));
        assertEquals(-256, Sprite.cosFixed(-180));
        assertEquals(256, Sprite.cosFixed(-360));
    }

    @Test
    public void c_pauseMenu() {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(WhackAMoleGame.inPauseMenu);
        assertEquals(27, WhackAMoleGame.screenState);
        // Options: the select key switches sound; back returns to the pause menu.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        int sound = ItemTable.getValueAt(0);
        Phone.press(Phone.FIRE);
        // Preference 0 takes only 0 and 1, so one switch gives 1 - sound.
        assertEquals(1 - sound, ItemTable.getValueAt(0));
        Phone.press(Phone.RIGHT_SOFT);
        // Quit asks text 15 with No first; No goes back, Yes ends the game without a score.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(29, WhackAMoleGame.screenState);
        Phone.press(Phone.FIRE);
        assertTrue(WhackAMoleGame.inPauseMenu);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(InputListener.mainMenuIds);
        assertEquals(0, WhackAMoleGame.score);
        // Leaving through Quit adds no entry, so the first and tenth entries of table 0 keep these
        // values.
        assertEquals(50000, WhackAMoleGame.scoreTable[0][0]);
        assertEquals(5000, WhackAMoleGame.scoreTable[0][9]);
    }
}
