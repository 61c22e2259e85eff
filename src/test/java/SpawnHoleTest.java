/*
 * Runs WhackAMoleGame's private static spawnHole through reflection. It fixes the shared
 * Screen.random so every no-argument nextInt gives 99, sets round 5 and quota 8, and puts the
 * first hole into its struck, counted state. It then respawns hole 0 and checks three slots of
 * that same hole.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/** WhackAMoleGame.spawnHole: the respawn that follows a kill. */
public class SpawnHoleTest {
    /**
     * Passing null to Field.get works only because the fields read here are static.
     */
    private static Object field(String name) throws Exception {
        Field f = WhackAMoleGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = WhackAMoleGame.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void aKilledMoleIsRespawnedEvenWhenTheRoundBonusPushesTheRollPast99() throws Exception {
        // Round 5 adds 20 to the roll; a raw 99 makes it 119.
        Screen.random = new Random() {
            // Only the no-argument nextInt is overridden, so every other Random method still gives
            // random values.
            public int nextInt() {
                return 99;
            }
        };
        WhackAMoleGame.gameMode = 0;
        set("rounds", 5);
        set("quota", 8);
        // This is the live first row of the static holes array, so the writes below change the
        // game's own state.
        int[] hole = ((int[][]) field("holes"))[0];
        hole[2] = 5; // struck, its hit animation done
        hole[4] = 0;
        hole[7] = 3; // counted as a kill
        Method spawn = WhackAMoleGame.class.getDeclaredMethod("spawnHole", int.class, boolean.class, boolean.class, boolean.class);
        spawn.setAccessible(true);
        spawn.invoke(null, 0, false, false, false);
        assertEquals("the hole leaves the struck state", 0, hole[2]);
        assertEquals("its kill is not counted again", 0, hole[7]);
        assertEquals("the strong mallet item comes up", 4, hole[4]);
    }
}
