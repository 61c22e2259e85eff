import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: loading, splash, language list, sound prompt, main menu. */
public class StartTest {
    @Test
    public void firstStartPicksLanguageTurnsSoundOnAndReachesMainMenu() throws Exception {
        // This needs an empty record store: with no stored language, the language list is shown
        // first.
        Phone.start();
        // No stored language and no matching device locale: the language list (two locales).
        Phone.waitForMenu(0, 1);
        // One step down picks locale 1; it must become both the current locale and stored
        // preference 3.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The sound prompt, text 17, with Yes (18) and No (19).
        Phone.waitForMenu(0, 18, 19);
        assertEquals(1, LocalizedText.currentLocale);
        assertEquals(1, ItemTable.getValueAt(3));
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(InputListener.mainMenuIds);
        // Preference 0 uses 0 for on.
        assertEquals("sound on", 0, ItemTable.getValueAt(0));
        int first = Phone.selectedIndex();
        Phone.press(Phone.RIGHT);
        assertEquals(first + 1, Phone.selectedIndex());
    }
}
