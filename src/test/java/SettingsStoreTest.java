import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The settings store's version byte and CRC: a damaged store is not read but rebuilt from the values in memory. */
public class SettingsStoreTest {
    @Test
    public void aStoreWithAWrongCrcOrVersionIsRebuilt() throws Exception {
        Phone.startToMainMenu();
        GameState2.setVolume(1);
        SaveManager.saveSettings(false);

        damage(2, new byte[] {0, 0, 2});              // payload changed, CRC kept
        GameState2.setVolume(2);
        // ensureStores finds the damage and writes the in-memory volume 2 into a new store instead
        // of reading the old one.
        SaveManager.ensureStores();
        assertEquals(2, GameState2.getVolume());       // not read from the damaged store
        // Memory is set to 0 first, so the 2 read next can only come from the rebuilt store.
        GameState2.setVolume(0);
        SaveManager.ensureStores();
        assertEquals(2, GameState2.getVolume());       // the rebuilt store reads back

        damage(1, new byte[] {9});                    // another version
        GameState2.setVolume(3);
        SaveManager.ensureStores();
        assertEquals(3, GameState2.getVolume());
        GameState2.setVolume(0);
        SaveManager.ensureStores();
        assertEquals(3, GameState2.getVolume());
    }

    private static void damage(int record, byte[] prefix) throws Exception {
        // With false, the store must already exist; it is the one saved above.
        RecordStore store = RecordStore.openRecordStore("settings", false);
        byte[] data = store.getRecord(record);
        // Only the leading bytes are overwritten; the record keeps its length and the rest of its
        // content.
        System.arraycopy(prefix, 0, data, 0, prefix.length);
        store.setRecord(record, data, 0, data.length);
        store.closeRecordStore();
    }
}
