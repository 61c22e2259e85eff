/*
 * Plays each game mode once through Phone and checks rounds, quotas, times and scores in the
 * game's statics. Instead of waiting for random moles, each test sets up holes with raise and hits
 * them with strike. NAME_ASCENDING fixes the order, and each test opens its game with startGame
 * and closes it with quitGame, so the next test finds the main menu. Going by the waits below, a
 * hole's [5] reads -1 once the hole is parked and its [6] reads 1 while a target is up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The timed, sequence and duel modes, and what difficulty changes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    /**
     * Only reaches the main menu; each test then picks its own mode and difficulty by list index.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    /**
     * quota is not reachable directly, so it is read by reflection through Phone.game.
     */
    private static int quota() {
        return (Integer) Phone.game("quota");
    }

    @Test
    public void a_timedFiveSpecialTargetsUpWinTheRound() {
        Phone.startGame(1, 1);
        assertEquals("(80 - 6 * difficulty) * 2", 148, WhackAMoleGame.timeLeft);
        // Every hole gets kind 3 and is struck; each wait also accepts roundOver, because the
        // fifth hit can end the round before [4] is seen as 6.
        for (int i = 0; i < 5; i++) {
            int hole = i;
            Phone.raise(hole, 3);
            Phone.strike(hole);
            Phone.waitFor("a special target in hole " + hole, () -> Phone.hole(hole)[4] == 6 || WhackAMoleGame.roundOver);
        }
        Phone.waitFor("the round won", () -> WhackAMoleGame.roundOver);
        Phone.waitFor("the next round", () -> !WhackAMoleGame.roundOver);
        assertEquals(1, Phone.game("rounds"));
        // baseQuota grows by 1 + difficulty = 2 in the one round won, so reading 7 here means it
        // began at 5.
        assertEquals("1 + difficulty more targets", 7, Phone.game("baseQuota"));
        Phone.quitGame();
    }

    /**
     * The pattern step at hitCount is mapped through holeIndex, whose values are one above the
     * hole number, so holeIndex 3 gives hole 2.
     */
    private static int expectedHole() {
        int[] pattern = WhackAMoleGame.patterns[WhackAMoleGame.patternIndex];
        return WhackAMoleGame.holeIndex[pattern[WhackAMoleGame.hitCount]] - 1;
    }

    /**
     * Waits for [6] == 1 so that the strike lands while the target is up.
     */
    private static void repeatStep(int hole) {
        Phone.waitFor("hole " + hole + " up", () -> Phone.hole(hole)[6] == 1);
        Phone.strike(hole);
    }

    @Test
    public void b_sequenceRepeatGrowsAWrongHoleReplays() {
        // Sequence mode starts at length 3; hitCount is saved before each strike so the wait can
        // see that step being counted.
        Phone.startGame(2, 0);
        Phone.waitFor("the pattern shown", () -> WhackAMoleGame.roundActive);
        int length = WhackAMoleGame.sequenceLength;
        int pattern = WhackAMoleGame.patternIndex;
        assertEquals(3, length);
        for (int step = 0; step < length; step++) {
            int hole = expectedHole();
            int hits = WhackAMoleGame.hitCount;
            repeatStep(hole);
            Phone.waitFor("step " + hits + " counted", () -> WhackAMoleGame.hitCount > hits || WhackAMoleGame.roundOver);
        }
        // Repeating the whole pattern shows the same patternIndex again, one step longer.
        Phone.waitFor("the pattern shown again, longer", () -> WhackAMoleGame.roundActive && WhackAMoleGame.sequenceLength == length + 1);
        assertEquals(pattern, WhackAMoleGame.patternIndex);

        // (expected + 1) % 5 is always a different hole; for example, expected 4 gives hole 0.
        int wrong = (expectedHole() + 1) % 5;
        repeatStep(wrong);
        Phone.waitFor("the round failed", () -> WhackAMoleGame.failed);
        // A wrong hole fails the round and replays the pattern: the length stays at 3 + 1 = 4 and
        // hitCount goes back to 0.
        Phone.waitFor("the same pattern replayed", () -> (Boolean) Phone.game("introPhase"));
        assertEquals(length + 1, WhackAMoleGame.sequenceLength);
        assertEquals(0, WhackAMoleGame.hitCount);
        Phone.waitFor("play again", () -> WhackAMoleGame.roundActive);
        Phone.quitGame();
    }

    @Test
    public void c_duelAllFiveRightWinsOtherwiseRetry() {
        // In duel mode, raising in each hole exactly the kind that targetChoices holds fills
        // playerChoices with the same values.
        Phone.startGame(3, 0);
        Phone.waitFor("the round to start", () -> WhackAMoleGame.roundActive);
        int[] targets = (int[]) Phone.game("targetChoices");
        for (int i = 0; i < 5; i++) {
            int hole = i;
            Phone.raise(hole, targets[hole]);
            Phone.strike(hole);
            Phone.waitFor("hole " + hole + " parked", () -> Phone.hole(hole)[5] == -1 || WhackAMoleGame.roundOver);
        }
        Phone.waitFor("the round", () -> WhackAMoleGame.roundOver);
        assertFalse("all five right", WhackAMoleGame.failed);
        assertArrayEquals(targets, (int[]) Phone.game("playerChoices"));
        // Waiting for rounds == 1 as well tells the next round apart from the round that is still
        // ending.
        Phone.waitFor("the next round", () -> !WhackAMoleGame.roundOver && (Integer) Phone.game("rounds") == 1);

        targets = (int[]) Phone.game("targetChoices");
        for (int i = 0; i < 5; i++) {
            int hole = i;
            // 1 - targets[0] swaps 0 and 1, so hole 0 gets the wrong kind and the round fails; the
            // retry then resets playerChoices to -1.
            Phone.raise(hole, i == 0 ? 1 - targets[0] : targets[hole]);
            Phone.strike(hole);
            Phone.waitFor("hole " + hole + " parked", () -> Phone.hole(hole)[5] == -1 || WhackAMoleGame.roundOver);
        }
        Phone.waitFor("the round failed", () -> WhackAMoleGame.failed);
        Phone.waitFor("the retry", () -> !WhackAMoleGame.roundOver);
        assertEquals(-1, ((int[]) Phone.game("playerChoices"))[0]);
        Phone.quitGame();
    }

    @Test
    public void d_difficultyRaisesTheAward() {
        // At difficulty 2 one kill is worth 5 + 2 + 3 * 5 * 79 = 7 + 1185 = 1192.
        Phone.startGame(0, 2);
        Phone.waitFor("the round to start", () -> WhackAMoleGame.roundActive);
        int score = WhackAMoleGame.score;
        int quota = quota();
        Phone.raise(1, 0);
        Phone.strike(1);
        Phone.waitFor("the kill", () -> quota() == quota - 1);
        assertEquals("5 + 2 + (difficulty + 1) * 5 * 79", score + 1192, WhackAMoleGame.score);
        Phone.quitGame();
    }

    @Test
    public void e_sequenceCountsAfterAMalletItemInAnEarlierGame() {
        // A kind 4 target is struck in classic mode and the game is quit; then the first step of a
        // new sequence game must still be counted.
        Phone.startGame(0, 0);
        Phone.waitFor("the round to start", () -> WhackAMoleGame.roundActive);
        Phone.raise(2, 4);
        Phone.strike(2);
        Phone.quitGame();
        Phone.startGame(2, 0);
        Phone.waitFor("the pattern shown", () -> WhackAMoleGame.roundActive);
        repeatStep(expectedHole());
        Phone.waitFor("the first step counted", () -> WhackAMoleGame.hitCount == 1);
        Phone.quitGame();
    }
}
