/*
 * Drives the running MIDlet from the main menu into Help, Options, High scores and About and back
 * out again, checks that a hidden and paused canvas draws no frames, and checks when a MenuItem
 * redoes its layout. All tests share the one MIDlet that start() launches, and NAME_ASCENDING runs
 * them as about, help, highScores, layoutIsRedoneOnlyWhenAnEventAsksForIt, options, pauseOnHide.
 * Every test that leaves the main menu therefore waits for it again at the end, or the next test's
 * choose() would time out. Options changes sound, language and the score table in that shared
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs that return to it: Help, Options, High scores, About, pause on hide; a menu
 * item's layout.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Runs once for the class, so each menu test below starts from the main menu this leaves on
     * screen.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    @Test
    public void help() {
        // choose presses right until the entry with id 20 is selected and then presses fire;
        // waitForHeader also waits out the fade, so reading the scene right after it is settled.
        Phone.choose(20);
        Phone.waitForHeader(20);
        InputListener help = (InputListener) Screen.currentScene;
        int top = help.scrollOffset;
        // Six down presses are enough to move scrollOffset off its first value; the check only
        // needs it to change, not to change by a set amount.
        for (int i = 0; i < 6; i++)
            Phone.press(Phone.DOWN);
        assertNotEquals("the paragraphs scroll", top, help.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(InputListener.mainMenuIds);
    }

    @Test
    public void options() {
        Phone.choose(4);
        Phone.waitForHeader(4);
        assertEquals("Sound, Language, Reset", "[0, 3, 4]", java.util.Arrays.toString(Phone.menuIds()));
        // Sound: right changes it at once and saves it to record store "o".
        int sound = ItemTable.getValueAt(0);
        // The test treats sound as 0 or 1 in slot 0, so a single right press must give 1 - sound.
        Phone.press(Phone.RIGHT);
        assertEquals(1 - sound, ItemTable.getValueAt(0));
        // Putting the old value back into values[0] undoes only the copy in memory;
        // checkVersion(0) then reads record store "o", so the flipped value shows again only if
        // the press had saved it.
        ItemTable.values[0] = sound;
        ItemTable.checkVersion(0); // what the next start runs: same version, so "o" is read back
        assertEquals("still set after a restart", 1 - sound, ItemTable.getValueAt(0));

        // Language: the list opens; the other language is loaded and saved.
        int locale = LocalizedText.currentLocale;
        // Down and fire open the list with ids 0 and 1; from locale 0 one step down reaches the
        // other language, and from locale 1 one step up does, so the chosen locale is always 1 -
        // locale.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0, 1);
        Phone.press(locale == 0 ? Phone.DOWN : Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForHeader(4);
        assertEquals(1 - locale, LocalizedText.currentLocale);
        // The same round trip as for sound, here on slot 3.
        ItemTable.values[3] = locale;
        ItemTable.checkVersion(0);
        assertEquals(1 - locale, ItemTable.getValueAt(3));

        // Reset: No comes first; Yes brings preferences and score tables back to their defaults.
        WhackAMoleGame.scoreTable[0][0] = 1;
        // scoreTable[0][0] was set to 1 just above, so finding 50000 after Yes proves the reset
        // rewrote the table; down then fire opens the confirm menu, and one more down moves from
        // No at index 1 to Yes at index 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(0, 19, 18);
        assertEquals("No first", 1, Phone.selectedIndex());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForHeader(4);
        assertEquals(ItemTable.defaults[0], ItemTable.getValueAt(0));
        assertEquals(50000, WhackAMoleGame.scoreTable[0][0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(InputListener.mainMenuIds);
    }

    @Test
    public void highScores() {
        // Entry 36 opens the list headed 81, and down then fire opens the table at index 1 of that
        // list.
        Phone.choose(36);
        Phone.waitForHeader(81);
        assertEquals("[47, 48, 49, 50]", java.util.Arrays.toString(Phone.menuIds()));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForHeader(36);
        // Rows alternate name and score, so place i uses row 2i for the name and row 2i + 1 for
        // the score; previous starts at Integer.MAX_VALUE so place 0 passes with any score, and
        // each later score may not be above the one before it.
        MenuItem[] rows = ((InputListener) Screen.currentScene).items;
        assertEquals("ten names with their scores", 20, rows.length);
        int previous = Integer.MAX_VALUE;
        for (int i = 0; i < 10; i++) {
            assertEquals(WhackAMoleGame.highScoreNames[i], Phone.text(rows[2 * i]));
            int score = Integer.parseInt(Phone.text(rows[2 * i + 1]));
            assertTrue("best first", score <= previous);
            previous = score;
        }
        // Back: the mode list again, then the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        // One back press returns to the list headed 81, and a second returns to the main menu.
        Phone.waitForHeader(81);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(InputListener.mainMenuIds);
    }

    @Test
    public void layoutIsRedoneOnlyWhenAnEventAsksForIt() {
        // After layout at the screen width the item holds flag 0x400000; an event id of -99 leaves
        // the flag as it is, while id 3 clears it.
        MenuItem item = new MenuItem().setStringItem(27, 27, 9216);
        item.layout(Screen.viewWidth);
        item.onEvent(-99, 0, 0);
        assertTrue("an event for no item keeps the layout", item.hasAllFlags(0x400000));
        item.onEvent(3, 0, 0);
        assertFalse("event 3 has the text measured again", item.hasAllFlags(0x400000));
    }

    @Test
    public void about() {
        Phone.choose(22);
        Phone.waitForHeader(22);
        // Item 1 adds the version, which Phone.start writes into the descriptor from the same
        // midlet.version property with the same 1.0.0 default, so both sides agree.
        MenuItem[] items = ((InputListener) Screen.currentScene).items;
        assertEquals(LocalizedText.getString(23), Phone.text(items[0]));
        assertEquals(LocalizedText.getString(24) + " " + System.getProperty("midlet.version", "1.0.0"), Phone.text(items[1]));
        assertEquals(LocalizedText.getString(25), Phone.text(items[2]));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(InputListener.mainMenuIds);
    }

    @Test
    public void pauseOnHide() {
        // A Form made current hides the canvas, and pauseApp is then called directly through
        // MicroEmulator's bridge.
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Screen.midlet);
        display.setCurrent(new javax.microedition.lcdui.Form("other"));
        Phone.waitFor("the canvas hidden", () -> !Screen.instance.isShown());
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        // frameCount must stay the same for half a second while the MIDlet is paused.
        int frames = Screen.frameCount;
        Phone.sleep(500);
        assertEquals("nothing runs while hidden", frames, Screen.frameCount);
        // startApp can throw a checked exception, which is rethrown here as AssertionError so that
        // it fails the test.
        try {
            org.microemu.MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Phone.waitFor("the canvas shown", () -> Screen.instance.isShown());
        // The right press must move the selection by one after the resume; the left press after it
        // puts the selection back where it was.
        int before = Phone.selectedIndex();
        Phone.press(Phone.RIGHT);
        assertEquals("the menu carries on", before + 1, Phone.selectedIndex());
        Phone.press(Phone.LEFT);
    }
}
