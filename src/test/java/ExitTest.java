import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit from the main menu: the right soft key or the Exit entry asks text 16, No first. */
public class ExitTest {
    @Test
    public void noStaysYesEndsTheMidletAfterWritingPendingRecords() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(0, 19, 18);
        assertEquals(LocalizedText.getString(16), Phone.text(((InputListener) Screen.currentScene).items[0]));
        // No is selected first, so FIRE here keeps the MIDlet running and returns to the main
        // menu.
        assertEquals("No first", 1, Phone.selectedIndex());
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(InputListener.mainMenuIds);

        byte[] pending = { 1, 2, 3 };
        // Slot 6 is changed only in memory here. The check after exit expects to find it in the
        // store.
        ItemTable.setRecord(6, pending, 0, pending.length);
        Phone.choose(3);
        Phone.waitForMenu(0, 19, 18);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> (Boolean) Phone.get(Screen.midlet, "destroyed"));
        RecordStore store = RecordStore.openRecordStore("d", false);
        byte[] stored = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        // Seven slots, each a 4-byte length and its bytes; slot 6 is the last.
        byte[] last = new byte[3];
        System.arraycopy(stored, stored.length - 3, last, 0, 3);
        assertArrayEquals(pending, last);
    }
}
