/*
 * Keeps the mapping between sync ids and native item identifiers for one content type of an
 * account, held in two in-memory maps and a persistent record store. Subclasses supply
 * content-specific work through the abstract methods, while most other hooks return fixed results.
 * rebuildSyncCache loads stored records into the maps, and add, update and delete keep the maps
 * and the store in step. Each change is reported to the listener with modify type 0 for add, 1 for
 * delete and 2 for update. Records live in store type 4 under a key built from folder id and
 * content type, and rowsBySyncId lets a rewrite pass the earlier row to Codec.save.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public abstract class SyncDataStore {

    protected final SyncMapDataStore account;

    /**
     * Map from owner identifier to record. Its monitor also locks the compound changes in
     * deleteMapItem, clearAll and updateMapItem.
     */
    public final ItemMap itemsByNativeId = new ItemMap(0x1d);
    /**
     * Map from sync id to record, kept in step with itemsByNativeId by every add, update, delete
     * and clear.
     */
    private final Record itemsBySyncId = new Record(0x1d);
    /** Record row of each stored map item, by its sync id. */
    private final Hashtable rowsBySyncId = new Hashtable();


    protected final int contentType;
    /**
     * Folder id captured at construction and used in the store key.
     */
    protected final int baseOffset;
    protected boolean deliveryPending;
    /**
     * May be null, in which case notifyListeners only logs.
     */
    public ResponseCallback listener;

    public final Account getData() {
        return account.getFolder();
    }

    void markDeliveryPending() {
        deliveryPending = true;
    }

    public Z7Result getSupportStatus() {
        return Z7Result.NOT_READY;
    }

    public void dataDeliveryPending(Object token) {
        Log.info("[Z7SyncDataStore.dataDeliveryPending] token = " + token);
    }

    public Z7Result handleAdd(BaseOperation operation) {
        return Z7Result.UNSUPPORTED;
    }

    public Z7Result prepare () {
        return Z7Result.NONE;
    }

    public Z7Result commit () {
        return Z7Result.NONE;
    }

    public Z7Result create(BaseOperation baseOperation, BaseCommand basecommand) {
        return Z7Result.NONE;
    }

    /**
     * Ignores the config blocks and falls back to create.
     */
    public Z7Result createMerged(BaseOperation baseOperation, BaseCommand basecommand, ConfigBlock configBlockArray[], ConfigBlock configBlock) {
        return create(baseOperation, basecommand);
    }

    // Wraps the item id in a new operation returned through the array
    public Z7Result newItem(int itemId, BaseOperation operations[]) {
        ByteValue bytevalue = new ByteValue(itemId);
        // operations must have at least one slot; the new ByteValue goes into slot 0.
        operations[0] = bytevalue;
        return Z7Result.NONE;
    }

    // Copies the operation's value into the array when it is zero
    public Z7Result getItemState(BaseOperation baseOperation, int intArray[]) {
        if (baseOperation == null)
            return Z7Result.NOT_FOUND;
        // Any other operation type throws ClassCastException. Nonzero values give UNSUPPORTED and
        // leave the array untouched.
        ByteValue bytevalue = (ByteValue) baseOperation;
        if (bytevalue.value == 0) {
            intArray[0] = bytevalue.value;
            return Z7Result.NONE;
        } else {
            return Z7Result.UNSUPPORTED;
        }
    }

    public Z7Result mergeEntries(ConfigBlock primary, ConfigBlock secondary) {
        Log.error("TODO [Z7SyncDataStore.mergeEntries] primary = " + primary + " secondary " + secondary);
        return Z7Result.NONE;
    }

    public Z7Result flush() {
        return Z7Result.NONE;
    }

    public Z7Result update(BaseOperation operation, BaseCommand basecommand) {
        return Z7Result.NONE;
    }

    public Z7Result checkReady() {
        return Z7Result.NOT_READY;
    }

    public abstract void notifyResult(short type, Object o, Z7Result resultCode);

    public abstract Z7Result fetchAll();

    public abstract boolean checkItem(BaseOperation operation, BaseCommand basecommand, SyncRecord syncRecord, Z7Result resultCode);

    public abstract Z7Result deleteItem(BaseOperation operation, BaseCommand basecommand);

    public abstract Z7Result updateEntry(BaseOperation operation, BaseCommand basecommand, ConfigBlock configblock, BaseCommand commands[], ChangeKey changeKeys[]);

    public Z7Result updateMerged(BaseOperation baseOperation, BaseCommand basecommand, ConfigBlock configblock, BaseCommand commands[], ChangeKey changeKeys[]) {
        // Falls back to updateEntry with the same arguments.
        return updateEntry(baseOperation, basecommand, configblock, commands, changeKeys);
    }

    public abstract Z7Result createEntry(BaseOperation operation, BaseCommand basecommand, ConfigBlock configblocks[]);

    public abstract Z7Result createMergedEntry(BaseOperation operation, ConfigBlock configblock, BaseCommand commands[], ChangeKey changeKeys[]);


    public Z7Result updateFolder() {
        Log.info("DEFAULT [Z7SyncDataStore.updateFolder]");
        return Z7Result.NONE;
    }

    private int computeStoreKey() {
        // Example: folder 3 with content type 2 gives 3 + (2 << 4) = 35.
        return baseOffset + (contentType << 4);
    }

    /**
     * Loads every stored record without clearing the maps first, so a record replaces only entries
     * with the same keys. A record that fails to read or deserialize is logged and skipped while
     * the rest still load. The lock held is this object, not itemsByNativeId.
     */
    public synchronized void rebuildSyncCache() {
        Codec codec = Codec.open(4, computeStoreKey());
        Log.debug("[SYNC] Rebuilding sync cache... for store " + codec);
        int keys[] = codec.getIds();
        for (int k = 0; k < keys.length; k++) {
            try {
                byte data[] = codec.read(keys[k]);
                Log.info("got sync record length:" + (data != null ? "" + data.length : "null"));
                ChangeRecord mapItem = (ChangeRecord) ObjectSerializer.deserialize(data);
                putMapItem(mapItem);
                // Remembers the row each sync id came from, so later writes of that item overwrite
                // it.
                rowsBySyncId.put(new Integer(mapItem.getIndex()), new Integer(keys[k]));
            } catch (Exception e) {
                Log.error("SDDataSTore.rebuildSyncCache " + contentType + " " + account.getFolder().accountName, e);
            }
        }
        Log.info(itemsByNativeId.items.size() + " items in sync cache");
    }

    final synchronized void saveSyncMapItem(ChangeRecord syncMapItem) {
        // Write failures are logged at debug level and are not reported to the caller.
        try {
            writeMapItem(syncMapItem);
        } catch (Exception e) {
            Log.debug("saveSyncMapItem", e);
        }
    }

    /**
     * Writes a map item over its earlier record, or to a new one; the store picks the rows, so
     * they are remembered by sync id.
     */
    private void writeMapItem(ChangeRecord syncMapItem) {
        Integer row = (Integer) rowsBySyncId.get(new Integer(syncMapItem.getIndex()));
        // A sync id with no remembered row passes -1. The returned row is remembered, so the next
        // save of the same sync id passes it back.
        int saved = Codec.save(4, computeStoreKey(), row == null ? -1 : row.intValue(), syncMapItem);
        rowsBySyncId.put(new Integer(syncMapItem.getIndex()), new Integer(saved));
    }

    final ChangeRecord findMapItem(BaseCommand identifier) {
        // Null when no record has this identifier.
        ChangeRecord ret = (ChangeRecord) itemsByNativeId.get(identifier);
        return ret;
    }

    public final int getAccountIndex() {
        return account.nextSyncId();
    }

    public final Z7Result addMapItem(ChangeRecord syncMapItem) {
        // Runs without the itemsByNativeId lock. An item whose owner equals an earlier one
        // replaces it in the native-id map only, leaving the earlier sync id entry in place. A
        // failed store write still leaves the item in memory, and listeners are told with type 0.
        Log.warn("[Z7SyncMapDataStore(Content" + contentType + ").addMapItem] " + describeMapItem(syncMapItem) + " " + syncMapItem.getClass().getName());
        itemsBySyncId.put(syncMapItem.getIndex(), syncMapItem);
        itemsByNativeId.put(syncMapItem.getOwner(), syncMapItem);
        saveSyncMapItem(syncMapItem);
        notifyListeners(syncMapItem, 0);
        return Z7Result.NONE;
    }

    private void putMapItem(ChangeRecord syncMapItem) {
        itemsBySyncId.put(syncMapItem.getIndex(), syncMapItem);
        itemsByNativeId.put(syncMapItem.getOwner(), syncMapItem);
    }

    public final Z7Result deleteMapItem(int syncId) {
        Log.info("[Z7SyncMapDataStore(SDDataStore).deleteMapItem] " + syncId);
        ChangeRecord syncMapItem = null;
        synchronized (itemsByNativeId) {
            syncMapItem = (ChangeRecord) itemsBySyncId.get(syncId);
            if (syncMapItem != null) {
                // The sync id entry, the native id entry and the stored record are all dropped.
                itemsBySyncId.remove(syncId);
                itemsByNativeId.remove(syncMapItem.getOwner());
                // The stored record and its row are removed only when the item yields a native key
                // other than -1; otherwise the remembered row stays.
                int key = getNativeKey(syncMapItem);
                if (key != -1) {
                    Integer row = (Integer) rowsBySyncId.remove(new Integer(syncMapItem.getIndex()));
                    if (row != null) {
                        Codec.delete(4, computeStoreKey(), row.intValue());
                    }
                }
                if (syncMapItem != null) {
                    Log.info("deleted mapItem =  " + describeMapItem(syncMapItem));
                    // Listeners are told with type 1 while the map lock is still held.
                    notifyListeners(syncMapItem, 1);
                    return Z7Result.NONE;
                }
            }
        }
        // Reached only when nothing had the sync id.
        return syncMapItem != null ? Z7Result.NONE : Z7Result.NOT_FOUND;
    }

    public final Z7Result getMapItemBySyncId(int syncNativeId, ChangeRecord[] syncMapItemArray) {
        // The array needs at least one slot. It is set to null when the id is unknown, and
        // NOT_FOUND is returned.
        syncMapItemArray[0] = (ChangeRecord) itemsBySyncId.get(syncNativeId);
        Log.info("[Z7SyncMapDataStore(Content" + contentType + ").getMapItem(itemSyncId...)] syncId = " + syncNativeId + " map item " + describeMapItem(syncMapItemArray[0]));
        return syncMapItemArray[0] == null ? Z7Result.NOT_FOUND : Z7Result.NONE;
    }

    public final Z7Result getMapItemByNativeId(BaseCommand itemIdentifier, ChangeRecord[] syncMapItemArray) {
        // Same contract as the sync-id lookup, keyed by the owner identifier.
        syncMapItemArray[0] = (ChangeRecord) itemsByNativeId.get(itemIdentifier);
        Log.info("[Z7SyncMapDataStore(Content" + contentType + ").getMapItem(Z7SyncItemIdentifier...)] mail identidier= [" + itemIdentifier + "] map item " + describeMapItem(syncMapItemArray[0]));
        return syncMapItemArray[0] == null ? Z7Result.NOT_FOUND : Z7Result.NONE;
    }

    public final Z7Result incrementCount() {
        Account account = this.account.getFolder();
        // A missing count starts from 0, so the first call stores 1; each call saves the whole
        // account.
        int i = account.properties.getInt(contentType, 0) + 1;
        account.properties.put(contentType, new Integer(i));
        ClientCore.getStore().saveAccount(account);
        return Z7Result.NONE;
    }

    public final Z7Result setCount(int count) {
        Account accountData = account.getFolder();
        // Stored under the content type as key, the same key that getCount and incrementCount
        // read.
        accountData.putProperty(contentType, count);
        ClientCore.getStore().saveAccount(accountData);
        return Z7Result.NONE;
    }

    public final int getCount() {
        Account account = this.account.getFolder();
        return account.properties.getInt(contentType, 0);
    }

    abstract Z7Result finishClear();

    public void deleteBatch(Vector operation) {
        Log.error("Batch delete not supported by store : " + contentType);
    }

    public final Z7Result clearAll() {
        synchronized (itemsByNativeId) {
            // Maps, stored records and row memory are cleared together under the map lock, so
            // deleteMapItem cannot run between the steps.
            itemsByNativeId.items.clear();
            itemsBySyncId.clear();
            Codec.clear(4, computeStoreKey());
            rowsBySyncId.clear();
        }
        return Z7Result.NONE;
    }

    final Z7Result resetStore() {
        // clearAll always returns NONE, so finishClear always runs and FAILED can come only from
        // it.
        return Z7Result.isSuccess(clearAll()) && Z7Result.isSuccess(finishClear()) ? Z7Result.NONE : Z7Result.FAILED;
    }

    public final Z7Result updateMapItem(ChangeRecord syncMapItem) {
        // Records with hasBit4 set are deleted instead of updated.
        if (!syncMapItem.hasBit4()) {
            Log.info("[Z7SyncMapDataStore.updateMapItem] mapItem = " + describeMapItem(syncMapItem));
            itemsBySyncId.put(syncMapItem.getIndex(), syncMapItem);
            itemsByNativeId.put(syncMapItem.getOwner(), syncMapItem);
            synchronized (itemsByNativeId) {
                putMapItem(syncMapItem);
                // Only items with a native key other than -1 are written to the store. A write
                // failure is logged, and the update is still reported with type 2.
                int key = getNativeKey(syncMapItem);
                if (key != -1) {
                    try {
                        writeMapItem(syncMapItem);
                    } catch (Exception e) {
                        Log.error("FAILED to updateMapItem in the store.", e);
                    }
                }
            }
            notifyListeners(syncMapItem, 2);
        } else {
            // Returns NONE even when deleteMapItem found nothing.
            deleteMapItem(syncMapItem.getIndex());
        }
        return Z7Result.NONE;
    }


    final int getSyncCount() {
        // Counts stored records, which can exceed the map size when some failed to load.
        int _count = Codec.count(4, computeStoreKey());
        return _count;
    }

    private static int getNativeKey(ChangeRecord syncMapItem) {
        // Mail identifiers carry their own key, while other owners parse their native id string;
        // callers treat -1 as having no key.
        if (syncMapItem.getOwner() instanceof MailIdentifier) {
            MailIdentifier id = (MailIdentifier) syncMapItem.getOwner();
            return id.syncMapId;
        } else {
            return MessageFormatter.parseIntOrDefault(syncMapItem.getOwner().getNativeIdString());
        }
    }

    /**
     * Null items are forwarded too; the listener gets the folder id, the item and the modify type.
     */
    final void notifyListeners(ChangeRecord syncMapItem, int modifyType) {
        if (syncMapItem == null) {
            Log.info("Notifying with null syncMapItem!");
        } else {
            Log.info("Notifying listeners" + syncMapItem.getClass().getName());
        }
        if (listener != null) {
            listener.onResponse(this.account.getFolderId(), syncMapItem, modifyType);
        }
    }

    public static String describeMapItem(ChangeRecord syncMapItem) {
        // Null in gives null out, which prints as "null" in the log lines that use it. A non-null
        // item must have an owner.
        if (syncMapItem == null) {
            return null;
        }
        StringBuffer _buf = new StringBuffer();
        _buf.append(" [folder] = ");
        _buf.append(syncMapItem.getHandle());
        _buf.append(" [sync id] = ");
        _buf.append(syncMapItem.getIndex());
        _buf.append(" [native id] = ");
        _buf.append(syncMapItem.getOwner().getNativeIdString());
        return _buf.toString();
    }

    SyncDataStore(SyncMapDataStore account, int contentType) {
        this.account = account;
        this.contentType = contentType;
        // baseOffset is read only once, so the store key does not follow later changes to the
        // folder id.
        this.baseOffset = account.getFolderId();
    }
}
