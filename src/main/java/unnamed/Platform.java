package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The platform's record stores. The resource store ("rs") holds one record per stored resource:
 * s32 id, u8 type, s64 version, then the resource's bytes.
 */
public final class Platform {
    private final ErrorReporter errors;
    RecordStore store = null;
    // resource id -> Integer record id
    final IntKeyMap records = new IntKeyMap();

    public Platform(ErrorReporter errors) {
        this.errors = errors;
    }

    /**
     * Opens the resource store and indexes its records; false when the platform has none.
     */
    public final boolean init() {
        try {
            store = RecordStore.openRecordStore("rs", true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int recordId = e.nextRecordId();
                records.put(PacketBuffer.getIntAt(store.getRecord(recordId), 0), new Integer(recordId));
            }
            e.destroy();
            return true;
        } catch (Exception e) {
            errors.logError((short) 38, null, e);
            if (store != null) {
                closeStore(errors, store);
                store = null;
            }
            return false;
        }
    }

    public static void closeStore(ErrorReporter errors, RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            errors.logError((short) 38, null, e);
        }
    }

    /**
     * Deletes the named record store.
     */
    public static boolean deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }
}
