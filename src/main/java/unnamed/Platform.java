package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The platform's record stores. SKELETON for the resource store (init); closeStore and isSupported are final.
 */
public final class Platform {
    private final ErrorReporter errors;

    public Platform(ErrorReporter errors) {
        this.errors = errors;
    }

    public final boolean init() {
        return false;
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
    public static boolean isSupported(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }
}
