/*
 * Keeps one byte array in record 1 of a named RMS record store. Each save and load opens and
 * closes the store, so none stays open between calls. load returns null when the store is missing
 * or the read fails.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreSaver extends Entity
{
    private String      name = null;
    private RecordStore store = null;
    
    public RecordStoreSaver(final TextString nTextString)
    {
        super((byte) 15);
        name = nTextString.getText();
    }
    
    public final boolean save(final byte[] array)
    {
        if (array == null) {
            return false;
        }
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() < 1) {
                // An empty store whose next id is not 1 makes save return false, although the
                // record was added.
                if (store.addRecord(array, 0, array.length) != 1) {
                    store.closeRecordStore();
                    store = null;
                    return false;
                }
            }
            else {
                store.setRecord(1, array, 0, array.length);
            }
            store.closeRecordStore();
            store = null;
            return true;
        }
        catch (Exception ex) {
            // store is still null if opening threw; the inner catch absorbs that.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
            store = null;
            return false;
        }
    }
    
    public final byte[] load() {
        byte[] record = null;
        try {
            // With false the store is not created, so a missing store throws and load returns
            // null.
            store = RecordStore.openRecordStore(name, false);
            record = store.getRecord(1);
            store.closeRecordStore();
            store = null;
        }
        catch (Exception ex) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
            store = null;
        }
        return record;
    }
}
