/*
 * Checks Sound's music and effect state while the MIDlet runs under MicroEmulator. The menu music
 * loops and follows the sound option, a game unloads the menu music and quitting it unloads the
 * game's sounds, sound Off silences a sequence note, an ended and unloaded slot leaves the next
 * sound free to play, and destroyApp stops everything. The tests share one MIDlet and run in name
 * order, and c_ relies on the menu music that starts again after bb_ quits its game.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menu music and the game's sounds through MicroEmulator's media players (on a machine with no
 * sound card, into the stand-in device of stubs/).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    /**
     * Reads an entry of the private Sound.sounds array; the tests below expect null in a slot once
     * it has been unloaded.
     */
    private static Object sound(int index) throws Exception {
        Field f = Sound.class.getDeclaredField("sounds");
        f.setAccessible(true);
        return ((Object[]) f.get(null))[index];
    }

    /**
     * The next hole to strike: the pattern step at hitCount goes through holeIndex, minus one.
     */
    private static int expectedHole() {
        int[] pattern = WhackAMoleGame.patterns[WhackAMoleGame.patternIndex];
        return WhackAMoleGame.holeIndex[pattern[WhackAMoleGame.hitCount]] - 1;
    }

    @Test
    public void a_menuMusicLoopsAndSoundOffStopsIt() {
        Phone.waitFor("the menu music", Sound::isMusicPlaying);
        Phone.sleep(2500); // longer than the one-second track: it loops
        assertTrue(Sound.isMusicPlaying());
        Phone.choose(4);
        Phone.waitForHeader(4);
        // In Options the first right press turns sound off; the sleep that follows checks the
        // music stays stopped and does not start again.
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the music to stop", () -> !Sound.isMusicPlaying());
        Phone.sleep(1000);
        assertFalse(Sound.isMusicPlaying());
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the music again", Sound::isMusicPlaying);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(InputListener.mainMenuIds);
    }

    @Test
    public void b_aSequenceNotePlaysUnlessSoundIsOff() throws Exception {
        Phone.startGame(2, 0);
        assertFalse("a game stops the menu music", Sound.isMusicPlaying());
        assertNull("and unloads it", sound(11));
        Phone.waitFor("the pattern shown", () -> WhackAMoleGame.roundActive);
        // The first hole is struck as soon as it is up, and isSfxPlaying turning true is taken as
        // the note for that step.
        int hole = expectedHole();
        Phone.waitFor("hole up", () -> Phone.hole(hole)[6] == 1);
        Phone.press(Phone.HOLE_KEYS[hole]);
        Phone.waitFor("the note", Sound::isSfxPlaying);

        ItemTable.values[0] = 1; // sound Off
        // The first note has to end first, or the check below would still see it playing.
        Phone.waitFor("the note to end", () -> !Sound.isSfxPlaying());
        int next = expectedHole();
        int hits = WhackAMoleGame.hitCount;
        Phone.waitFor("hole up", () -> Phone.hole(next)[6] == 1);
        Phone.press(Phone.HOLE_KEYS[next]);
        Phone.waitFor("the hit counted", () -> WhackAMoleGame.hitCount > hits || WhackAMoleGame.roundOver);
        Phone.sleep(300);
        assertFalse(Sound.isSfxPlaying());
        // Sound goes back on before quitting, because c_ waits for the menu music.
        ItemTable.values[0] = 0;
        Phone.quitGame();
        assertNull("the game's sounds are unloaded", sound(1));
    }

    @Test
    public void bb_aSoundThatEndedAndWasUnloadedLeavesTheNextOneFree() {
        Phone.startGame(0, 0);
        // An effect plays to its end, then its slot is unloaded; the next effect still plays.
        Sound.queueSound(2, 0);
        // Slot 2 plays to its end and is then unloaded, and 600 ms pass before slot 3 is queued.
        Phone.waitFor("the effect", Sound::isSfxPlaying);
        Phone.waitFor("the effect to end", () -> !Sound.isSfxPlaying());
        Sound.unloadSound(2, true);
        Phone.sleep(600);
        Sound.queueSound(3, 0);
        Phone.waitFor("the next effect", Sound::isSfxPlaying);
        Phone.waitFor("that effect to end", () -> !Sound.isSfxPlaying());

        // The same for a track played once as music.
        Sound.setMusic(4, 512);
        // The test waits for the track to end by itself before unloading slot 4.
        Phone.waitFor("the track", Sound::isMusicPlaying);
        Phone.waitFor("the track to end", () -> !Sound.isMusicPlaying());
        Sound.unloadSound(4, true);
        // A rising frameCount shows the game loop goes on after the unload.
        int frames = Screen.frameCount;
        Phone.sleep(500);
        assertFalse(Sound.isMusicPlaying());
        assertTrue("the game goes on", Screen.frameCount > frames);
        Phone.quitGame();
    }

    @Test
    public void c_destroyAppStopsAllSound() throws Exception {
        // destroyApp(true) must stop the music before it returns, so isMusicPlaying is checked at
        // once without waiting.
        Phone.waitFor("the menu music", Sound::isMusicPlaying);
        org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
        assertFalse(Sound.isMusicPlaying());
    }
}
