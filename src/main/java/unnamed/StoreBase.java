/*
 * Keeps a growable list of RMS RecordStores for one name, each named by its index followed by the
 * name, and maps rows onto their records: the high 16 bits of a row pick the store, and the low 16
 * bits plus one give the record id. Record 1 of every store holds that store's free id list, a
 * short count followed by that many shorts; removeRecord adds to it and findNextId takes from it
 * before appending. The static openStores table caps the tracked open instances at seven, with
 * open evicting the least recently accessed one, and is the lock that saves, reads, removals and
 * id reservation run under. When a store is full, save hands over to saveWithRetry, which may add
 * an extension store or purge deleted mail through freeMemory and then try again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Floats on RecordStores, saving data & info
 *
 */
public final class StoreBase extends Codec {

    /**
     * Recordstores we have open
     */
    private static final Hashtable openStores = new Hashtable(7);

    /**
     * RecordStores i.e. index & data
     */
    private RecordStore[] stores;

    /**
     * Set by saveWithRetry when a store ran full; findNextId then skips that store's free ids and,
     * for the last store, makes an extension instead. removeRecord clears it.
     */
    private boolean[] storeLocked;

    /**
     * Free record ids per store, lowest first, mirrored in record 1 of that store.
     */
    private short[/*storeNumber*/][] freeIds;

    /**
     * True between open and close; ensureOpen reopens when it is false.
     */
    private boolean opened = false;

    /**
     * Set by open and cleared by deleteAll; ensureOpen only logs when it is false and opens
     * anyway.
     */
    private boolean created = false;

    /**
     * Zero-length data left in freed records and used to fill id gaps, so freed records still
     * exist and are counted by getNumRecords.
     */
    private static byte[] EMPTY_RECORD = new byte[0];

    /**
     * Nothing is opened here; the first open, usually through ensureOpen, finds the stores.
     */
    public StoreBase(int storeName, int storeType) {
        super(storeName, storeType);
    }

    /**
     * Open recordstore; closes the least recently accessed one when too many are open
     *
     */
    final void open() {
        // The calls from ensureOpen and deleteAll already hold the openStores lock for this
        // bookkeeping.
        long now = System.currentTimeMillis();
        // Manage openStores
        if (!opened) {
            // Below seven entries this instance just joins the table.
            if (openStores.size() < 7) {
                openStores.put(this.name, this);
                Log.debug("OPEN_STORES: Added " + this.name + "; opened=" + openStores.size());
                lastAccess = now;
            } else {
                // Pick the one which has not been accessed the longest time.
                String remove = null;
                // Starting from now means only an entry touched strictly earlier can be picked; if
                // none was, remove stays null and this store opens without joining the table.
                long oldest = now;
                long access;
                Codec c;
                for (Enumeration en = openStores.elements(); en.hasMoreElements(); ) {
                    c = (StoreBase) en.nextElement();
                    access = c.lastAccess;
                    if (access < oldest) {
                        remove = c.name;
                        oldest = access;
                    }
                }
                if (remove != null) {
                    StoreBase s = (StoreBase) openStores.remove(remove);
                    // Closing the evicted instance releases its RecordStores and removes its entry
                    // before this one is added.
                    s.close();
                    openStores.put(this.name, this);
                    Log.debug("OPEN_STORES: Replaced " + remove + " with " + this.name);
                    lastAccess = now;
                }
            }
        } else {
            lastAccess = now;
        }

        if (opened) {
            Log.error(name + " should know it's opened");
        }
        try {
            // On the first open the stores are unknown, so names 0+name, 1+name and so on are
            // opened without creating until one is missing, which throws
            // RecordStoreNotFoundException and ends the scan.
            if (stores == null) {
               Vector vec = new Vector();
                Log.info("PS store " + name + " opening");
                try {
                    for (;;) {
                        vec.addElement(RecordStore.openRecordStore(vec.size() + name, false));
                        Log.info("PS store " + vec.size() + name + " opened");
                    }
                } catch (RecordStoreNotFoundException e) {
                }
                // We need to count the amount of stores there were
                Log.info("PS " + vec.size() + " RecordStores opened for " + name);
                stores = new RecordStore[vec.size()];
                storeLocked = new boolean[vec.size()];
                freeIds = new short[vec.size()][];
                for (int i = 0; i < vec.size(); i++) {
                    stores[i] = (RecordStore) vec.elementAt(i);
                    storeLocked[i] = false;
                    // A new extension's record 1 holds two zero bytes and reads as a count of 0; a
                    // record too short for the count and the ids it announces makes readShort
                    // throw and leaves the list empty.
                    byte[] recordData = stores[i].getRecord(1);
                    Log.info("PS Opening indexing " + name + " id:" + i + " " + recordData);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));

                    try {
                        short length = dis.readShort();
                        freeIds[i] = new short[length];
                        for (int j = 0; j < freeIds[i].length; j++) {
                            freeIds[i][j] = dis.readShort();
                        }
                    } catch (IOException ioe) {
                        freeIds[i] = new short[0];
                    } finally {
                        try {
                            dis.close();
                        } catch (IOException e) {
                            Log.fatal("PStore." + e);
                        }
                    }
                }
                vec.removeAllElements();
            } else {
                // Later opens reuse the known count and reopen each store by index, keeping
                // freeIds from memory.
                for (int i = 0; i < stores.length; i++) {
                    stores[i] = RecordStore.openRecordStore(i + name, false);
                }
            }
            // created is set even when no store exists, with zero-length arrays; findNextId then
            // makes store 0.
            opened = true;
            created = true;
            Log.info(name + " opened.");
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    };

    /**
     * Writes the count and ids into record 1 in the same layout open reads back.
     */
    private static void writeFreeIds(RecordStore store, short[] ids) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeShort(ids.length);
            for (int j = 0; j < ids.length; j++) {
                dos.writeShort(ids[j]);
            }
            byte[] data = baos.toByteArray();
            store.setRecord(1, data, 0, data.length);
            baos.close();
        } catch (RecordStoreException e) {
            Log.fatal("PS writeFreeIds " + e);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Close recordstore
     */
    final void close() {
        // If a store fails to close, the entry is still removed and lastAccess zeroed, while
        // opened stays true.
        synchronized (openStores) {
            if (!opened) {
                Log.error(name + " should know it's closed");
                return;
            }
            try {
                for (int i = 0; i < stores.length; i++) {
                    stores[i].closeRecordStore();
                }
                opened = false;
                Log.info(name + " closed.");
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            openStores.remove(name);
            lastAccess = 0;
        }
    }

    final void deleteAll() {
        synchronized (openStores) {
            try {
                if (stores != null) {
                    for (int i = 0; i < stores.length; i++) {
                        if (stores[i] != null) {
                            // getName and closeRecordStore need the store open, so a closed
                            // instance is reopened first; deleteRecordStore then needs it closed
                            // again.
                            if (!opened) {
                                open();
                            }
                            String n = stores[i].getName();
                            stores[i].closeRecordStore();
                            RecordStore.deleteRecordStore(n);
                        }
                        stores[i] = null;
                    }
                    // The arrays are emptied before close, so close has nothing left to close and
                    // only clears opened and the table entry; with created false, the next
                    // ensureOpen logs before reopening and findNextId then makes a new store 0.
                    stores = new RecordStore[0];
                    storeLocked = new boolean[0];
                    freeIds = new short[0][];
                    created = false;
                    if (opened) {
                        close();
                    }
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs at the start of each data operation, so a store evicted from openStores is reopened
     * before use.
     */
    private void ensureOpen() {
        if (!created) {
            Log.fatal("PS: " + name + " open asserted, but is not created!");
        }
        if (!opened) {
            Log.warn("PS: " + name + " open asserted, but is closed");
            open();
        }
    }

    /**
     * Pops the lowest free id and persists the shortened list, returning a record id rather than a
     * row; the list must not be empty, since an empty one makes the new array length negative, and
     * findNextId only calls this for stores that have free ids.
     */
    private int removeFreeId(int storeNumber) {
        short[] current = freeIds[storeNumber];
        short[] first = new short[current.length - 1];
        System.arraycopy(current, 1, first, 0, first.length);
        freeIds[storeNumber] = first;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeShort(first.length);
            for (int j = 0; j < first.length; j++) {
                dos.writeShort(first[j]);
            }
            stores[storeNumber].setRecord(1, baos.toByteArray(), 0, baos.size());
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
                dos.close();
            } catch (IOException ioe) {
            }
        }
        return current[0];
    }

    /**
     * Stores obj, a byte[] as it is or else serialized, at row, or at a newly reserved row when
     * row is -1, and returns the row used or -1.
     */
    final int save(int row, Object obj) {
        synchronized (openStores) {
            byte[] barray = (obj instanceof byte[]) ? (byte[]) obj : ObjectSerializer.serialize(obj);
            ensureOpen();
            int storeNumber = -1;
            int id = -1;
            boolean mustAdd = false;
            try {
                // With no store yet, findNextId makes store 0 and yields record 2, so a given row
                // must be 1; getNextId below then also returns 1, since store 0's next record id
                // is now 2.
                if (stores.length == 0) {
                    int tmpId = findNextId();
                    if (tmpId - 1 != row && row != -1) {
                        Log.fatal("PS WRONG ID!! row:" + row + " nextId:" + tmpId);
                    }
                }
                // A failed reservation gives -1 again, whose store number of -1 makes the array
                // access below throw, so the call returns -1.
                if (row == -1) {
                    row = getNextId();
                }
                // E.g. row 0x00010004 is store 1, record 5; low bits of 0 would address record 1,
                // the free id list, which the check below refuses.
                storeNumber = row >> 16;
                id = (row & 0xFFFF) + 1;
                if (id < 2) {
                    throw new Exception("RecordID < 2 cannot save!");
                }
                // An id at or past the next record id does not exist yet and must be added; lower
                // ids are overwritten.
                if (id < 1 || id >= stores[storeNumber].getNextRecordID()) {
                    Log.info("PS ADDING NEW RECORD ");
                    mustAdd = true;
                    // addRecord assigns its own id, which replaces the computed one; empty records
                    // fill the gap first, so that a row given by the caller is the row it is stored
                    // under.
                    while (stores[storeNumber].getNextRecordID() < id) {
                        stores[storeNumber].addRecord(EMPTY_RECORD, 0, 0);
                    }
                    id = stores[storeNumber].addRecord(barray, 0, barray.length);
                } else {
                    Log.info("PS REUSING ID/UPDATING");
                    stores[storeNumber].setRecord(id, barray, 0, barray.length);
                }
                writeFreeIds(stores[storeNumber], freeIds[storeNumber]);
            } catch (RecordStoreFullException rsfe) {
                // On a full store the retry may create a new store or suspend account queues
                // before trying once more; the returned row is where the data was written.
                int stored = saveWithRetry(mustAdd, storeNumber, id, barray, 0, barray.length);
                if (stored == -1) {
                    return -1;
                }
                // saveWithRetry returns a packed store and record id, which the decrement below
                // turns back into a row.
                storeNumber = stored >> 16;
                id = stored & 0xFFFF;
            } catch (Exception e) {
                Log.fatal("PS setRecrod " + e + " id:" + id + " row:" + row + " storeNumber:" + storeNumber + " " + e.getMessage() + " name:" + name);
                e.printStackTrace();
                return -1;
            }
            id--;
            Log.info("PS returning " + ((storeNumber << 16) | id));
            return (storeNumber << 16) | id;
        }
    }

    /**
     * Returns the raw bytes of a row, or null when no store exists, the row is negative or the
     * read fails.
     */
    public final byte[] getRecord2(int row) {
        synchronized (openStores) {
            ensureOpen();
            if (stores == null || stores.length == 0 || row < 0) {
                Log.info("PS No store created yet " + name);
                return null;
            }
            int storeNumber = row >> 16;
            Log.info("PS Getting record " + row + " [" + storeNumber + "," + ((row & 0xFFFF) + 1) + "] " + name);
            try {
                return stores[storeNumber].getRecord((row & 0xFFFF) + 1);
            } catch (Exception e) {
                Log.fatal("PS getRecord " + name + " [" + storeNumber + "," + ((row & 0xFFFF) + 1) + "] " + e);
                return null;
            }
        }
    }

    final boolean removeRecord(int row) {
        synchronized (openStores) {
            ensureOpen();
            try {
                // Turns the row into a record id in the low bits; e.g. row 0x00010004 becomes
                // store 1, record 5, and 5 joins store 1's free list.
                row += 1;
                Log.info("PS REMOVING storeNR:" + (row >> 16) + " id:" + (row & 0xFFFF) + " " + name);
                int index = row >> 16;
                short[] oldids = freeIds[index];
                short[] ids = new short[oldids.length + 1];
                // Free ids are kept in ascending order and the lowest is reused first, so a new row
                // is not put before an older one that is still stored. The record id is kept as a
                // short, so only ids up to 32767 are stored without sign change.
                int at = 0;
                while (at < oldids.length && oldids[at] < (short) row) {
                    at++;
                }
                System.arraycopy(oldids, 0, ids, 0, at);
                System.arraycopy(oldids, at, ids, at + 1, oldids.length - at);
                ids[at] = (short) row;
                freeIds[index] = ids;
                // The record is emptied, not deleted, so its id stays valid for reuse by setRecord
                // in save and getNextRecordID does not change.
                stores[index].setRecord(row & 0xFFFF, EMPTY_RECORD, 0, EMPTY_RECORD.length);
                // Freeing a record lifts the full-store lock, so findNextId may reuse this store's
                // ids again.
                storeLocked[index] = false;
                writeFreeIds(stores[index], freeIds[index]);
                Log.info("PS Store has now " + freeIds[index].length + " free ids");
                return true;
            } catch (Exception e) {
                Log.fatal("removeRecord " + e);
                return false;
            }
        }
    }

    /**
     * Counts live records only; an error reports the store as not empty.
     */
    final boolean isEmpty() {
        synchronized (openStores) {
            ensureOpen();
            try {
                return getNumRecords2() == 0;
            } catch (Exception e) {
                Log.fatal("isEmpty " + e);
                return false;
            }
        }
    }

    /**
     * Collects the row of every live record in every store, skipping record 1 and the emptied free
     * ids; rows follow the enumeration order and are not sorted.
     */
    public final int[] getRecords() {
        synchronized (openStores) {
            ensureOpen();
            try {
                // The array is sized by getNumRecords2; if the enumeration finds more live records
                // than that, the write past the end is caught and an empty array is returned.
                int[] indexes = new int[getNumRecords2()];
                Log.info("PS getRecords returning " + indexes.length + " records");
                if (freeIds.length != 0) {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < freeIds[0].length; i++) {
                        buffer.append(freeIds[0][i]).append(',');
                    }
                    Log.info("Has free ids:" + buffer.toString());
                }
                int count = 0;
                int id;
                RecordEnumeration re;
                for (int i = 0; i < stores.length; i++) {
                    re = stores[i].enumerateRecords(null, null, true);
                    int index = 0;
                    while (re.hasNextElement()) {
                        id = re.nextRecordId();
                        if (id != 1 && !isFreeId(i, id)) {
                            // Add to array
                            indexes[count] = (i << 16) | (id - 1);
                            count++;
                        }
                        index++;
                    }
                    re.destroy();
                }
                return indexes;
            } catch (Exception e) {
                Log.fatal("PS getRecords " + e);
                return new int[0];
            }
        }
    }

    /**
     * Linear scan of the in-memory list; each short entry is widened to int for the comparison.
     */
    private boolean isFreeId(int storeNumber, int id) {
        for (int j = 0; j < freeIds[storeNumber].length; j++) {
            if (freeIds[storeNumber][j] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the number of records.
     *
     * @return The number of records on recordstore.
     */
    private int getNumRecords2() {
        int records = 0;
        StringBuffer buffer = new StringBuffer();
        buffer.append("PS getNumRecords() " + stores.length + " records ");
        try {
            for (int i = 0; i < stores.length; i++) {
                // Each store counts its records less record 1 and its emptied free records; e.g.
                // 10 records with 3 free ids give 6.
                records += stores[i].getNumRecords() - 1 - freeIds[i].length;
                buffer.append("(store " + i + ": " + stores[i].getNumRecords() + " real records (-1 actual), free " + freeIds[i].length + ") ");
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
        buffer.append(" total " + records + " records");

        Log.info(buffer.toString());
        return records;
    }

    /**
     * Reserve the next row id
     */
    public final int getNextId() {
        // findNextId yields a record id, one above the row. The free-id path takes that id from
        // the list and record 1, but the append path records nothing, so two calls with no save
        // between them return the same row; a failure result of 0 becomes -1.
        synchronized (openStores) {
            return findNextId() - 1;
        }
    }

    private int findNextId() {
        synchronized (openStores) {
            ensureOpen();
            int freeStoreNumber = -1;
            // Picks the first unlocked store that has free ids, whose lowest id removeFreeId then
            // hands out.
            for (int i = 0; i < freeIds.length; i++) {
                if (freeIds[i].length > 0) {
                    if (!storeLocked[i]) {
                        freeStoreNumber = i;
                        Log.info("PS Store:" + name + " " + i + " has free ids " + freeIds[i].length);
                        break;
                    }
                }
            }
            int id = 2;
            int storeNumber = freeStoreNumber;
            try {
                if (storeNumber != -1) {
                    id = removeFreeId(storeNumber);
                } else if (stores.length == 0 || stores[stores.length - 1].getNextRecordID() > 4096 || storeLocked[storeLocked.length - 1]) {
                    if (!createExtension()) {
                        throw new RecordStoreException("PS extension not created for " + name);
                    }
                    id = 2;
                    storeNumber = stores.length - 1;
                } else {
                    storeNumber = stores.length - 1;
                    id = stores[stores.length - 1].getNextRecordID();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
                // No row could be reserved; getNextId turns this into -1.
                return 0;
            }
            Log.info("PS next returning " + name + " [" + storeNumber + "," + id + "]");
            // Packs store and record id; e.g. store 2, record 7 gives 0x00020007.
            return (storeNumber << 16) | id;
        }
    }

    /**
     * Total size available over all stores
     */
    final int getSizeAvailable2() {
        // Sums the free space each store reports; -1 when one of them is not open.
        synchronized (openStores) {
            ensureOpen();
            try {
                int index = stores.length;
                int count = 0;
                while (--index >= 0) {
                    count += stores[index].getSizeAvailable();
                }
                return count;
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            }
            return -1;
        }
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[").append(name).append("(").append(new Date(lastAccess)).append(")]");
        return buffer.toString();
    }

    /**
     * Reserves and writes an empty row; the byte[] goes to save without serialization. Returns the
     * row or -1.
     */
    public final int saveEmptyRecord() {
        synchronized (openStores) {
            try {
                return save(-1, EMPTY_RECORD);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    private boolean createExtension() throws RecordStoreException {
        Log.info("PS CREATING NEW EXTENSION for " + name + " currently:" + stores.length);
        // On success the new store is appended unlocked and with an empty free list; on failure it
        // is deleted again and the user is warned.
        boolean success = true;

        /*
         * Add one extra store; its first record holds the free id index,
         * initialized with two zero bytes.
         */
        RecordStore[] moreStores = new RecordStore[stores.length + 1];
        boolean[] moreLocks = new boolean[storeLocked.length + 1];
        short[/*storeNumber*/][] moreFreeIds = new short[stores.length + 1][];
        boolean retry = false;
        try {
            // RecordStores are named by their index followed by the store name
            moreStores[moreStores.length - 1] = RecordStore.openRecordStore(stores.length + name, true);
        } catch (RecordStoreFullException e) {
            // A full device gets one freeMemory and a second try; retry then stops a second purge
            // when adding record 1 below.
            freeMemory();
            retry = true;
            try {
                moreStores[moreStores.length - 1] = RecordStore.openRecordStore(stores.length + name, true);
            } catch (RecordStoreException e1) {
                success = false;
            }
        }
        if (success) {
            try {
                // As the store's first record it gets id 1, the record that open and writeFreeIds
                // use for the free list.
                moreStores[moreStores.length - 1].addRecord(new byte[2], 0, 2);
            } catch (RecordStoreFullException e) {
                if (retry) {
                    success = false;
                } else {
                    freeMemory();
                    try {
                        moreStores[moreStores.length - 1].addRecord(new byte[2], 0, 2);
                    } catch (RecordStoreException re) {
                        success = false;
                    }
                }
            }
        }
        if (success) {
            System.arraycopy(stores, 0, moreStores, 0, stores.length);
            System.arraycopy(storeLocked, 0, moreLocks, 0, storeLocked.length);
            System.arraycopy(freeIds, 0, moreFreeIds, 0, freeIds.length);
            moreLocks[moreLocks.length - 1] = false; // Not locked

            moreFreeIds[moreFreeIds.length - 1] = new short[0];
            stores = moreStores;
            storeLocked = moreLocks;
            freeIds = moreFreeIds;
            Log.info("PS NOW " + stores.length + " stores index:" + moreStores[moreStores.length - 1].getRecord(1));
        }
        if (!success) {
            // A store that opened but could not take record 1 is deleted, so no store without a
            // free list record is left under the next index name.
            if (moreStores[moreStores.length - 1] != null) {
                String n = moreStores[moreStores.length - 1].getName();
                moreStores[moreStores.length - 1].closeRecordStore();
                RecordStore.deleteRecordStore(n);
            }
            UiController.log(4096, "Memory low, please delete some mails.");
        }
        return success;
    }

    private static void freeMemory() {
        // Pruning the old and sent mail of every account is the only way shown here to ease
        // storage pressure before a retry.
        Enumerator ee = ClientCore.getDataStore().accounts.getDataStore().enumerate();
        // The purge returns nothing, so callers learn whether it helped only by retrying.
        while (ee.hasNext()) {
            Account temp = (Account) ee.next();
            temp.getDataStore().getMailDataStore().purgeDeleted();
        }
    }

    /**
     * Returns the packed store and record id where barray was written, or -1.
     */
    private int saveWithRetry(boolean mustAdd, int storeNumber, int id, byte[] barray, int offset, int len) {
        synchronized (openStores) {
            boolean saved = false;
            boolean resized = false;
            // A new record goes first to a fresh extension, with the full store locked so
            // findNextId stops using it; failing that, memory is purged and the add is retried in
            // the extension if one was made, else in the original store.
            if (mustAdd) {
                try {
                    resized = createExtension();
                } catch (RecordStoreException re) {
                }
                if (resized) {
                    try {
                        storeLocked[storeNumber] = true;
                        id = stores[stores.length - 1].addRecord(barray, 0, len);
                        storeNumber = stores.length - 1;
                        saved = true;
                    } catch (RecordStoreException e) {
                    }
                }
                if (!saved) {
                    freeMemory();
                    try {
                        int target = resized ? stores.length - 1 : storeNumber;
                        id = stores[target].addRecord(barray, 0, len);
                        storeNumber = target;
                        saved = true;
                    } catch (RecordStoreException e) {
                    }
                }
            } else {
                // An update must keep its id, so only a purge and one more setRecord are tried.
                freeMemory();
                try {
                    stores[storeNumber].setRecord(id, barray, 0, len);
                    saved = true;
                } catch (RecordStoreException e) {
                }
            }
            // A failed extension already showed this message in createExtension, so it is shown
            // here only when an update failed or when the extension was made but the add still
            // failed.
            if (!saved && (!mustAdd || resized)) {
                UiController.log(4096, "Memory low, please delete some mails.");
            }
            if (!saved) {
                return -1;
            }
        }
        return (storeNumber << 16) | id;
    }
}
