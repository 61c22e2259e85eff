import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode (system class loader, so the
 * game's statics are readable here), presses keys on its canvas and reads the menu on screen.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts Main with the MIDlet suite's properties; extra lines are added to its descriptor. */
    static void start(String... extraProperties) throws IOException {
        // A temporary JAD carries the suite's properties; any extra lines are appended after the
        // fixed ones.
        File jad = File.createTempFile("whackamole", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: WhackAMole\nMIDlet-Vendor: WhackAMole\nMIDlet-1: WhackAMole,,Main\n");
            w.write("MIDlet-Version: " + System.getProperty("midlet.version", "1.0.0") + "\n");
            for (String line : extraProperties)
                w.write(line + "\n");
        }
        Headless.main(new String[] { "--usesystemclassloader", "Main", "--propertiesjad", jad.getPath() });
    }

    /** Starts the MIDlet and answers the start-up questions: the first language, sound on. */
    static void startToMainMenu(String... extraProperties) throws IOException {
        start(extraProperties);
        // A headerless menu with 2 items is the language list, which appears only when no language
        // is stored; with 3 items it is the sound prompt.
        waitFor("the language list or the sound prompt", () -> header() == -1 && menuIds() != null
                && (menuIds().length == 2 || menuIds().length == 3));
        if (menuIds().length == 2) {
            waitForMenu(0, 1);
            press(FIRE);
        }
        waitForMenu(0, 18, 19);
        press(FIRE);
        waitForMenu(InputListener.mainMenuIds);
    }

    /** Moves along the main menu to the entry with this id and chooses it. */
    static void choose(int id) {
        waitForMenu(InputListener.mainMenuIds);
        // Stop after 8 steps, so an id that is not on the menu cannot loop forever; FIRE then
        // picks whatever entry is selected.
        for (int i = 0; i < 8 && menuIds()[selectedIndex()] != id; i++)
            press(RIGHT);
        press(FIRE);
    }

    /** Keys 3, 1, 6, 5, 4 strike holes 0..4. */
    static final int[] HOLE_KEYS = { '3', '1', '6', '5', '4' };

    /** From the main menu: Play, the mode, the difficulty, the instructions; waits for play. */
    static void startGame(int mode, int difficulty) {
        choose(27);
        waitForHeader(28);
        // mode and difficulty are list indices, not text ids.
        while (selectedIndex() != mode)
            press(DOWN);
        press(FIRE);
        waitForHeader(79);
        while (selectedIndex() != difficulty)
            press(DOWN);
        press(FIRE);
        waitForHeader(78);
        press(FIRE);
        waitFor("the game", () -> Sprite.owner != null && Screen.currentScene == Sprite.owner
                && !Screen.isTransitioning());
    }

    /** Right soft key, Quit, Yes: the game ends without a score and the main menu returns. */
    static void quitGame() {
        // This depends on the pause menu's order: two steps right reach Quit, then one step right
        // in the confirmation reaches Yes.
        press(RIGHT_SOFT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitForMenu(InputListener.mainMenuIds);
    }

    /** A static field of the game. */
    static Object game(String name) {
        try {
            Field f = WhackAMoleGame.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setGame(String name, Object value) {
        try {
            Field f = WhackAMoleGame.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int[] hole(int i) {
        return ((int[][]) game("holes"))[i];
    }

    /** Puts a target of this kind up in hole i, hittable, as a finished rise leaves it. */
    static void raise(int i, int kind) {
        int[] h = hole(i);
        h[4] = kind;
        h[5] = 0;
        h[3] = 0;
        h[7] = 0;
        // hole[6] == 1 marks the hole as hittable, which is what the tests wait for before
        // striking.
        h[6] = 1;
        h[2] = 3;
    }

    /** Strikes hole i and waits for the mallet to finish its swing. */
    static void strike(int i) {
        press(HOLE_KEYS[i]);
        // Wait until the mallet is idle and no effect is pending; the extra 300 ms lets the game
        // finish handling the hit.
        waitFor("the swing", () -> (Integer) game("actionPhase") == 0 && !WhackAMoleGame.effectPending);
        sleep(300);
    }

    /** The text id in the header of the menu on screen (-1 for none). */
    static int header() {
        Sprite scene = Screen.currentScene;
        // This returns -2 when the scene is not a menu, which keeps it apart from -1, a menu with
        // no header.
        return scene instanceof InputListener ? (Integer) get(scene, "headerTextId") : -2;
    }

    /** Waits for a menu with this header to be on screen and settled. */
    static void waitForHeader(int id) {
        waitFor("a menu headed " + id, () -> menuIds() != null && header() == id);
        waitFor("the fade", () -> !Screen.isTransitioning());
        sleep(400);
    }

    /** The text a menu item shows, decoded through the font's char map. */
    static String text(MenuItem item) {
        try {
            Object content = get(item, "content");
            // An item with no text object shows the localized string for its contentId.
            if (content == null)
                return LocalizedText.getString((Integer) get(item, "contentId"));
            java.lang.reflect.Method m = LocalizedText.class.getDeclaredMethod("text");
            m.setAccessible(true);
            return (String) m.invoke(content);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases one key, then gives the game a few frames to react. */
    static void press(int keyCode) {
        waitFor("the canvas", () -> Screen.instance != null);
        // The key is held for 60 ms so the game's frame loop sees it down before it is released.
        Screen.instance.keyPressed(keyCode);
        sleep(60);
        Screen.instance.keyReleased(keyCode);
        sleep(200);
    }

    /** The ids of the menu now on screen, or null while no menu is shown. */
    static int[] menuIds() {
        Sprite scene = Screen.currentScene;
        // A menu scene with flag 1 set is treated as no menu on screen.
        if (!(scene instanceof InputListener) || scene.hasAnyFlag(1))
            return null;
        MenuItem[] items = ((InputListener) scene).items;
        int[] ids = new int[items.length];
        for (int i = 0; i < items.length; i++)
            ids[i] = items[i] == null ? -1 : items[i].slotId;
        return ids;
    }

    static int selectedIndex() {
        return (Integer) get(Screen.currentScene, "selectedIndex");
    }

    /** Waits for a menu whose ids equal these. */
    static void waitForMenu(int... ids) {
        waitFor("menu " + java.util.Arrays.toString(ids), () -> java.util.Arrays.equals(menuIds(), ids));
        waitFor("the fade", () -> !Screen.isTransitioning());
        sleep(400);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) {
        // Each wait is limited to 45 s; the failure message shows the menu on screen to help find
        // where the run stopped.
        long end = System.currentTimeMillis() + 45000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; menu on screen: "
                        + java.util.Arrays.toString(menuIds()));
            sleep(50);
        }
    }

    static Object get(Object target, String name) {
        try {
            Class<?> c = target.getClass();
            while (!hasField(c, name))
                c = c.getSuperclass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean hasField(Class<?> c, String name) {
        for (Field f : c.getDeclaredFields())
            if (f.getName().equals(name))
                return true;
        return false;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of being dropped.
            Thread.currentThread().interrupt();
        }
    }
}
