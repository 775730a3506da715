package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store of the Orbit Play client (tqp_set, tqp_adv, tqmusid) seen
 * as numbered slots: slot n is record n + 1. Each call opens and closes the
 * store. The three-name form opens the store of another suite (vendor, suite)
 * that shares the Orbit Play user.
 */
final class RecordSlots {

    /** Slot of tqp_set that keeps the request counter */
    private static final int COUNTER_SLOT = 7;

    String name;
    String encoding;
    private String vendor;
    private String suite;
    private int authMode;
    private boolean created;

    RecordSlots(String name) {
        this(name, (byte) RecordStore.AUTHMODE_PRIVATE);
    }

    RecordSlots(String name, byte authMode) {
        this.name = name;
        this.authMode = authMode;
        // The store is created only when it did not exist before, so created tells whether this
        // object made it.
        this.created = !exists();
        if (created) {
            try {
                // Opening with createIfNecessary true creates the empty store right away.
                close(open());
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * In this form authMode is never set and created stays false, since another suite's store is
     * never created here.
     */
    RecordSlots(String name, String vendor, String suite) {
        this.name = name;
        this.vendor = vendor;
        this.suite = suite;
    }

    private RecordStore open() throws RecordStoreException {
        if (vendor != null) {
            return RecordStore.openRecordStore(name, vendor, suite);
        }
        // The store is created when missing; the last argument keeps it writable for other suites
        // when authMode allows it.
        return RecordStore.openRecordStore(name, true, authMode, true);
    }

    private static void close(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /** Whether the store is there (for another suite's store: can be opened) */
    final boolean exists() {
        if (vendor != null) {
            try {
                close(open());
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether this object created the store */
    final boolean isNew() {
        return created;
    }

    /** The values of a slot written as "a;b;c;" */
    final Vector open(int slot) {
        Vector values = new Vector();
        String text = readString(slot);
        int from = 0;
        int at;
        // Empty fields are dropped and a last value without ';' is kept: "a;;b" gives [a, b]. An
        // empty slot gives an empty vector.
        while ((at = text.indexOf(';', from)) >= 0) {
            if (at > from) {
                values.addElement(text.substring(from, at));
            }
            from = at + 1;
        }
        if (from < text.length()) {
            values.addElement(text.substring(from));
        }
        return values;
    }

    /** Bytes of a slot, null when it is not there */
    final byte[] readBytes(int slot) {
        RecordStore store = null;
        try {
            store = open();
            // Record IDs start at 1. A slot past the last record gives null instead of a thrown
            // exception.
            if (slot + 1 > store.getNumRecords()) {
                return null;
            }
            return store.getRecord(slot + 1);
        } catch (RecordStoreException ex) {
            return null;
        } finally {
            if (store != null) {
                close(store);
            }
        }
    }

    /** Text of a slot, "" when it is not there */
    final String readString(int slot) {
        byte[] data = readBytes(slot);
        if (data == null) {
            return "";
        }
        try {
            return encoding == null ? new String(data) : new String(data, encoding);
        } catch (IOException ex) {
            // If the encoding is not supported, the platform default is used.
            return new String(data);
        }
    }

    final void write(String text, int slot) {
        byte[] data;
        try {
            data = encoding == null ? text.getBytes() : text.getBytes(encoding);
        } catch (IOException ex) {
            data = text.getBytes();
        }
        write(data, slot);
    }

    /** Writes a slot, adding empty ones before it when needed */
    final void write(byte[] data, int slot) {
        RecordStore store = null;
        try {
            store = open();
            // Empty records are appended until record slot + 1 exists, so setRecord finds it. For
            // example, writing slot 7 to a new store first adds records 1 to 8.
            while (store.getNextRecordID() <= slot + 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot + 1, data, 0, data.length);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } finally {
            if (store != null) {
                close(store);
            }
        }
    }

    final void setCounter(int counter) {
        write(String.valueOf(counter), COUNTER_SLOT);
    }

    /** The counter kept by setCounter */
    final int size() {
        try {
            // Gives 0 when the slot is empty or holds no number.
            return Integer.parseInt(readString(COUNTER_SLOT).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
