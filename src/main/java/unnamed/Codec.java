package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Persistent store of serialised objects, and the static facade through which the client reads
 * and writes its stores.
 *
 * A store is named by a number (1 folders, 2 mail headers, 3 mail bodies, 4 sync maps, 5 sync
 * logs, 6 pending packets, 7 uploads, 8 settings, 10 resources, 11 reminders, 12/13 calendar,
 * 16 accounts) and a category (the account, folder or content the store belongs to). Records are
 * addressed by a row id; a row of -1 asks for a new one. Objects go through ObjectSerializer,
 * byte arrays are stored as they are.
 */
public abstract class Codec {

    /**
     * Stores handed out so far, by name.
     */
    private static final Hashtable stores = new Hashtable();

    /**
     * Record store name, unique for each number and category.
     */
    protected final String name;

    /**
     * Time of the last open, used to pick the store to close when too many are open.
     */
    protected long lastAccess;

    protected Codec(int storeName, int storeType) {
        // The letter keeps the store number apart from the extension index put in front of it.
        this.name = "s" + storeName + "." + storeType;
    }

    // ---- what a store implementation provides

    abstract void open();

    abstract void close();

    abstract void deleteAll();

    abstract int save(int row, Object obj);

    public abstract byte[] getRecord2(int row);

    abstract boolean removeRecord(int row);

    abstract boolean isEmpty();

    public abstract int[] getRecords();

    public abstract int getNextId();

    abstract int getSizeAvailable2();

    // ---- instance access

    /**
     * Row ids of all records in the store.
     */
    public final int[] getIds() {
        return getRecords();
    }

    /**
     * The stored bytes of a row, null when there is none.
     */
    public final byte[] read(int row) {
        return getRecord2(row);
    }

    public final byte[] getBytes(int row) {
        return getRecord2(row);
    }

    /**
     * The object stored in a row, null when the row is missing or empty.
     */
    public final Object load(int row) throws IOException {
        byte[] data = getRecord2(row);
        if (data == null || data.length == 0) {
            return null;
        }
        return ObjectSerializer.deserialize(data);
    }

    /**
     * Deletes the store with all its records; the next open starts an empty one.
     */
    public final void clear() {
        synchronized (stores) {
            deleteAll();
            stores.remove(name);
        }
    }

    /**
     * Closes the record stores so that what was written is committed; the next access reopens
     * them.
     */
    public final void flush() {
        close();
    }

    /**
     * True when the store holds no record (also when it was never created).
     */
    public final boolean isMissing() {
        return isEmpty();
    }

    /**
     * Bytes still available in the store.
     */
    public final int freeSpace() {
        return getSizeAvailable2();
    }

    // ---- facade

    /**
     * The store of the given number and category, opened.
     */
    public static Codec open(int storeName, int category) {
        synchronized (stores) {
            Codec store = (Codec) stores.get("s" + storeName + "." + category);
            if (store == null) {
                // The core decides which store implementation the platform gets; before it
                // exists, stores are record stores.
                store = (ClientCore.instance != null) ? ClientCore.instance.getRecordStore(storeName, category)
                        : new StoreBase(storeName, category);
                store.open();
                stores.put(store.name, store);
            }
            return store;
        }
    }

    public static Codec openStore(int storeName, int category) {
        return open(storeName, category);
    }

    public static Codec openGroupStore(int storeName, int category) {
        return open(storeName, category);
    }

    public static Codec getStore(int storeName, int category) {
        return open(storeName, category);
    }

    public static Codec lookup(int storeName, int category) {
        return open(storeName, category);
    }

    /**
     * Reads the object of a row.
     */
    public static Object load(int storeName, int category, int row) throws IOException {
        return open(storeName, category).load(row);
    }

    public static Object get(int storeName, int category, int row) throws IOException {
        return load(storeName, category, row);
    }

    public static Object readRecord(int storeName, int category, int row) throws IOException {
        return load(storeName, category, row);
    }

    /**
     * Writes an object to a row (-1 for a new row) and returns the row it was stored in.
     */
    public static int save(int storeName, int category, int row, Object obj) {
        return open(storeName, category).save(row, obj);
    }

    public static int set(int storeName, int category, int row, Object obj) {
        return save(storeName, category, row, obj);
    }

    public static int writeRecord(int storeName, int category, int row, Object obj) {
        return save(storeName, category, row, obj);
    }

    public static int saveRecord(int storeName, int category, int row, Object obj) {
        return save(storeName, category, row, obj);
    }

    /**
     * Removes a row; its id is reused by a later new row.
     */
    public static boolean delete(int storeName, int category, int row) {
        return open(storeName, category).removeRecord(row);
    }

    public static boolean remove(int storeName, int category, int row) {
        return delete(storeName, category, row);
    }

    public static boolean deleteRecord(int storeName, int category, int row) {
        return delete(storeName, category, row);
    }

    /**
     * Deletes a whole store.
     */
    public static void clear(int storeName, int category) {
        open(storeName, category).clear();
    }

    /**
     * Number of records in a store.
     */
    public static int count(int storeName, int category) {
        return open(storeName, category).getRecords().length;
    }

    /**
     * Reserves a row for a later save.
     */
    public static int nextId(int storeName, int category) {
        return open(storeName, category).getNextId();
    }
}
