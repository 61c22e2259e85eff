import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The readers of the data files, on small files of src/test/resources: a pack whose last entry is
 * empty, and bitmap groups cut off in a group's header.
 */
public class DataFilesTest {
    @Test
    public void aPackEndingInAnEmptyEntryLoads() throws Exception {
        ItemTable pack = ItemTable.load("/empty-tail", null, false, 0);
        assertEquals(1, pack.getBytes(0).length);
        // A zero-size entry is loaded as an empty array rather than left null, because its
        // zero-byte read ends the copy loop at once.
        assertEquals(0, pack.getBytes(1).length);
    }

    @Test(timeout = 10000)
    public void bitmapGroupsCutShortStillReturn() {
        byte[][][] groups = ItemTable.loadBitmaps("/cut-bitmaps");
        assertEquals(2, groups.length);
        assertEquals("the whole first group", 1, groups[0][0][0]);
    }
}
