import javax.microedition.rms.RecordStore;

/**
 * Reads the saved setting (options[0]) from the record store into AppFlags at start, and writes
 * it back when the settings page is left. The store holds one record of one byte.
 */
public final class ConfigLoader
{
    private static final String STORE_NAME = "genshi";
    
    public ConfigLoader() {
        // With no record yet, or a store that can't be read, the setting is off.
        AppFlags.optionEnabled = false;
        try {
            final RecordStore store = RecordStore.openRecordStore(ConfigLoader.STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                AppFlags.optionEnabled = store.getRecord(1)[0] == 1;
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        AppFlags.loaded = true;
    }
    
    public static void save(final int option) {
        try {
            final RecordStore store = RecordStore.openRecordStore(ConfigLoader.STORE_NAME, true);
            final byte[] data = { (byte)option };
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, 1);
            }
            else {
                store.addRecord(data, 0, 1);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
}
