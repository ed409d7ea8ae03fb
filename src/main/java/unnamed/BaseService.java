package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Sync engine of one service of an account (mail 256, calendar 257, contacts 258, voicemail
 * 281). Local changes reported by the data store are kept in the transaction log until the
 * server answers them; incoming sync packets are applied to the data store and answered with
 * item results in the next packet.
 * <p>
 * Sync packet, both ways: content id = the service id, payload = a {@link SyncRequest} record
 * (see there for its keys) whose list holds SyncRecords. Command ids: 1 client changes, 2 server
 * changes. Update types (Z7_KEY_SYNC_UPDATE_TYPE): 1 add, 2 change, 3 delete, 8 item result
 * (a SyncChangeMessage: result code 0x100C1E, the record it answers 0x100C1F, and the sync id
 * and change counts of that record).
 */
public abstract class BaseService implements Callback, SyncAdapter {

    /** Command id of a packet of client changes. */
    public static final short CMD_CLIENT_CHANGES = 1;
    /** Command id of a packet of server changes. */
    public static final short CMD_SERVER_CHANGES = 2;

    /** Update types. */
    public static final int UPDATE_ADD = 1;
    public static final int UPDATE_CHANGE = 2;
    public static final int UPDATE_DELETE = 3;
    public static final int UPDATE_RESULT = 8;

    /** Transaction log states. */
    static final int STATE_PENDING = 1;
    static final int STATE_SEND_PENDING = 2;
    static final int STATE_ERROR = 3;

    /** Number of syncs in progress (see beginSync/endSync). */
    protected int count;

    protected final short serviceId;
    protected final SyncDataStore store;
    protected final Transaction transaction;
    protected final TransactionLog log;

    /** Item results owed to the server, sent with the next packet. */
    private final Vector results = new Vector();
    private final SyncStatus syncStatus = new SyncStatus();
    private boolean active = true;

    public BaseService(short serviceId, Account context, SyncDataStore store, Transaction transaction, TransactionLog log, boolean crashed) {
        this.store = store;
        this.transaction = transaction;
        this.log = log;
        // The service id is the content id held by the transaction when none is given.
        this.serviceId = serviceId != 0 || transaction == null ? serviceId : transaction.getListener().getValue();
        if (crashed && log != null) {
            // Changes that were on their way when the client stopped go out again.
            log.requeueSendPending((short) 0);
        }
    }

    protected abstract int incrementCount();

    protected abstract int decrementCount();

    public final Transaction getServiceInfo() {
        return transaction;
    }

    public final Transaction getRequest() {
        return transaction;
    }

    public final SyncAdapter getServices() {
        return this;
    }

    public final SyncAdapter getIndex() {
        return this;
    }

    public final SyncAdapter getSyncMap() {
        return this;
    }

    public final SyncStatus getSyncState() {
        return syncStatus;
    }

    public final SyncStatus getSyncer() {
        return syncStatus;
    }

    public final SyncStatus getSyncHandler() {
        return syncStatus;
    }

    public final void beginSync(int kind) {
        incrementCount();
    }

    public final void endSync() {
        decrementCount();
    }

    public final boolean isBusy() {
        return count > 0 || (log != null && log.hasChangeState((short) 0, STATE_SEND_PENDING));
    }

    public final void setActive(boolean active) {
        this.active = active;
        if (active && hasPending()) {
            transaction.handleFlag(false);
        }
    }

    /**
     * True when the service may send now: it is active and knows its service address, and,
     * unless forced, has something to send.
     */
    public final boolean canSync(boolean force) {
        return active && transaction != null && transaction.getRequest() != null && (force || hasPending());
    }

    /**
     * Asks the server for its changes by sending the pending changes (an empty packet when
     * there are none). Returns IN_PROGRESS while the answer is awaited.
     */
    public final Z7Result checkUpdates() {
        syncStatus.requested();
        Z7Result rc = sendChanges(true);
        return Z7Result.isFlagged(rc) ? rc : Z7Result.IN_PROGRESS;
    }

    /**
     * Full refresh: tells the server to drop the account's sync state, drops the changes not yet
     * sent, empties the local store and asks the server for its changes again, so everything it
     * holds comes anew.
     */
    public final void refresh() {
        syncStatus.resetSync();
        Account account = store.getData();
        ClientCore.getMessageHandler().sendSyncReset((byte) account.accountId, null, null, account.address);
        reset();
        store.resetStore();
        store.markDeliveryPending();
        checkUpdates();
    }

    final boolean hasPending() {
        return log != null && (log.hasChangeState((short) 0, STATE_PENDING) || !results.isEmpty());
    }

    public final Z7Result reset() {
        results.removeAllElements();
        if (transaction instanceof ClientMailSyncServiceInfo) {
            ((ClientMailSyncServiceInfo) transaction).reset();
        }
        return log == null ? Z7Result.NONE : log.reset();
    }

    public Z7Result terminate(boolean notify) {
        active = false;
        syncStatus.cancel();
        return Z7Result.NONE;
    }

    /**
     * Logs a local add or change of an item of the folder and asks for a send.
     */
    public final Z7Result notifyChange(BaseOperation folder, BaseCommand item, ChangeKey changeKey, BaseCommand parent, ConfigBlock data, int flags) {
        ChangeRecord[] found = new ChangeRecord[1];
        store.getMapItemByNativeId(item, found);
        SyncRecord change = new SyncRecord();
        ChangeRecord mapItem = found[0];
        if (mapItem == null) {
            mapItem = new ChangeRecord(folderId(folder), store.getAccountIndex(), item, changeKey, (short) 0);
            store.addMapItem(mapItem);
            change.setUpdateType(UPDATE_ADD);
        } else {
            change.setUpdateType(UPDATE_CHANGE);
        }
        change.setSyncId(mapItem.getIndex());
        change.setParentFolderId(folderId(folder));
        change.setDataType(serviceId);
        change.setLocalChangeCount(mapItem.nextSequence());
        change.setRemoteChangeCount(mapItem.getLowWater());
        change.setUpdateFlags(flags);
        if (data != null) {
            change.put(Z7Constants.Z7_KEY_SYNC_ITEM_DATA, data);
        }
        return logChange(change);
    }

    /**
     * Logs the local delete of an item and drops it from the sync map.
     */
    public final Z7Result itemDeleted(BaseOperation folder, BaseCommand item) {
        ChangeRecord[] found = new ChangeRecord[1];
        if (!Z7Result.isSuccess(store.getMapItemByNativeId(item, found)) || found[0] == null) {
            return Z7Result.NOT_FOUND;
        }
        SyncRecord change = new SyncRecord(folderId(folder), found[0].getIndex(), found[0].nextSequence(), found[0].getLowWater(), serviceId);
        change.setUpdateType(UPDATE_DELETE);
        store.deleteMapItem(found[0].getIndex());
        return logChange(change);
    }

    /**
     * Drops an item from the sync map without telling the server.
     */
    public final Z7Result remove(BaseOperation folder, BaseCommand item) {
        ChangeRecord[] found = new ChangeRecord[1];
        store.getMapItemByNativeId(item, found);
        return found[0] == null ? Z7Result.NOT_FOUND : store.deleteMapItem(found[0].getIndex());
    }

    private Z7Result logChange(SyncRecord change) {
        Z7Result rc = log.logChange((short) 0, change);
        if (active && transaction != null) {
            transaction.handleFlag(false);
        }
        return rc;
    }

    /**
     * Sends every pending change and owed item result as one sync packet. With nothing to send
     * no packet goes out unless empty is true.
     */
    public final synchronized Z7Result sendChanges(boolean empty) {
        if (transaction == null || transaction.getRequest() == null) {
            return Z7Result.NOT_READY;
        }
        SyncRequest packet = transaction.createMessage();
        Vector sent = new Vector();
        int[] index = new int[1];
        SyncRecord change;
        while ((change = log.getNextPending((short) 0, STATE_PENDING, index)) != null) {
            packet.addChange(withItemData(change));
            sent.addElement(change);
            index[0]++;
        }
        for (int i = 0; i < results.size(); i++) {
            packet.addChange((SyncRecord) results.elementAt(i));
        }
        if (packet.getChanges().isEmpty() && !empty) {
            return Z7Result.NONE;
        }
        packet.setServiceId(serviceId);
        Z7Result rc = transaction.getSession().sendData(transaction.getFlags(), transaction.getRequest(),
                serviceId, CMD_CLIENT_CHANGES, packet, this, packet, false, false, (byte) 1, true);
        if (Z7Result.isFlagged(rc)) {
            Log.warn("Sync packet for " + serviceId + " not sent: " + rc);
            return rc;
        }
        results.removeAllElements();
        for (int i = 0; i < sent.size(); i++) {
            log.updateChangeState((short) 0, (SyncRecord) sent.elementAt(i), STATE_SEND_PENDING, 0);
        }
        return rc;
    }

    /**
     * An add or change goes up with the item's current data, read from the store when the
     * change was logged without it; the logged change itself is left as it is.
     */
    private SyncRecord withItemData(SyncRecord change) {
        int type = change.getUpdateType();
        if ((type != UPDATE_ADD && type != UPDATE_CHANGE) || change.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA) != null) {
            return change;
        }
        ChangeRecord[] found = new ChangeRecord[1];
        store.getMapItemBySyncId(change.getSyncId(), found);
        ConfigBlock[] data = new ConfigBlock[1];
        if (found[0] == null
                || !Z7Result.isSuccess(store.createEntry(new ByteValue(change.getParentFolderId()), found[0].getOwner(), data))
                || data[0] == null) {
            return change;
        }
        SyncRecord out = new SyncRecord(change);
        out.put(Z7Constants.Z7_KEY_SYNC_ITEM_DATA, data[0]);
        return out;
    }

    /**
     * Applies an incoming sync packet.
     */
    public final Z7Result processData(Object sessionData, InputStream data, int callType) {
        if (store == null) {
            // the service's store is built when the service is activated
            Log.warn("Sync packet for inactive service " + serviceId);
            return Z7Result.NOT_READY;
        }
        Object packet;
        try {
            packet = ProtocolReader.read(data);
        } catch (Exception e) {
            Log.error("Unreadable sync packet for " + serviceId, e);
            return Z7Result.READ_FAILED;
        }
        if (!(packet instanceof Record)) {
            return Z7Result.INVALID;
        }
        Bundle changes = (Bundle) ((Record) packet).get(SyncRequest.KEY_CHANGES);
        Z7Result rc = Z7Result.NONE;
        for (int i = 0; changes != null && i < changes.size(); i++) {
            SyncRecord change = changes.get(i) instanceof SyncRecord ? (SyncRecord) changes.get(i) : new SyncRecord((Record) changes.get(i));
            Z7Result itemRc = apply(change);
            if (Z7Result.isFlagged(itemRc)) {
                rc = itemRc;
            }
        }
        syncStatus.received();
        if (!results.isEmpty() || hasPending()) {
            transaction.handleFlag(false);
        }
        return rc;
    }

    private Z7Result apply(SyncRecord change) {
        if (change.getUpdateType() == UPDATE_RESULT) {
            return applyResult(new SyncChangeMessage(change));
        }
        Z7Result rc;
        ByteValue folder = new ByteValue(change.getParentFolderId());
        ChangeRecord[] found = new ChangeRecord[1];
        store.getMapItemBySyncId(change.getSyncId(), found);
        switch (change.getUpdateType()) {
            case UPDATE_ADD:
            case UPDATE_CHANGE: {
                Object value = change.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA);
                ConfigBlock block = value instanceof ConfigBlock ? (ConfigBlock) value
                        : value instanceof Record ? new ConfigBlock((Record) value) : new ConfigBlock();
                BaseCommand[] key = new BaseCommand[1];
                ChangeKey[] changeKey = new ChangeKey[1];
                if (found[0] == null) {
                    rc = store.createMergedEntry(folder, block, key, changeKey);
                    if (Z7Result.isSuccess(rc) && key[0] != null) {
                        ChangeRecord mapItem = new ChangeRecord(folder.value, change.getSyncId(), key[0], changeKey[0], (short) 0);
                        mapItem.setLowWater(change.getRemoteChangeCount());
                        store.addMapItem(mapItem);
                    }
                } else {
                    rc = store.updateEntry(folder, found[0].getOwner(), block, key, changeKey);
                    found[0].setLowWater(change.getRemoteChangeCount());
                    store.updateMapItem(found[0]);
                }
                break;
            }
            case UPDATE_DELETE:
                if (found[0] == null) {
                    rc = Z7Result.NOT_FOUND;
                } else {
                    rc = store.deleteItem(folder, found[0].getOwner());
                    store.deleteMapItem(change.getSyncId());
                }
                break;
            default:
                rc = Z7Result.UNSUPPORTED;
                break;
        }
        SyncChangeMessage result = new SyncChangeMessage(rc);
        result.copyFrom(change);
        results.addElement(result);
        return rc;
    }

    /**
     * An item result for one of our changes: success clears the change from the log, an error
     * keeps it marked as failed.
     */
    private Z7Result applyResult(SyncChangeMessage result) {
        Z7Result status = result.getStatus();
        SyncRecord answered = result.get(1051679) != null ? result.getRecord() : result;
        // The log entry is found by sync id and change counts, which the result copies.
        Z7Result rc = Z7Result.isFlagged(status)
                ? log.updateChangeState((short) 0, answered, STATE_ERROR, 0)
                : log.removeChange((short) 0, answered, 0);
        ChangeRecord[] found = new ChangeRecord[1];
        store.getMapItemBySyncId(answered.getSyncId(), found);
        if (found[0] != null) {
            store.checkItem(new ByteValue(found[0].getHandle()), found[0].getOwner(), answered, status);
        }
        return rc;
    }

    /** The packet reached the server. */
    public final void onResult(UniqueId id, Object token) {
        if (hasPending()) {
            transaction.handleResult(Z7Result.NONE);
        }
    }

    /** The packet was refused: its changes go back to pending and are sent again. */
    public final void onResultCode(UniqueId id, Object token, byte reason) {
        requeue(token);
        transaction.handleResult(Z7Result.NACK_FLAG);
    }

    /** No answer in time: the changes go back to pending for the next send. */
    public final void onError(UniqueId id, Object token) {
        requeue(token);
    }

    private void requeue(Object token) {
        if (token instanceof SyncRequest) {
            Bundle changes = ((SyncRequest) token).getChanges();
            for (int i = 0; i < changes.size(); i++) {
                SyncRecord change = (SyncRecord) changes.get(i);
                if (change.getUpdateType() == UPDATE_RESULT) {
                    results.addElement(change);
                } else {
                    log.updateChangeState((short) 0, change, STATE_PENDING, 0);
                }
            }
        }
    }

    // SyncAdapter: lookups in the sync map of the service's store

    public final Z7Result lookup(BaseCommand item, int[] syncId) {
        ChangeRecord[] found = new ChangeRecord[1];
        Z7Result rc = store.getMapItemByNativeId(item, found);
        syncId[0] = found[0] == null ? -1 : found[0].getIndex();
        return rc;
    }

    public final Z7Result fillSize(BaseCommand item, int[] syncId) {
        return lookup(item, syncId);
    }

    public final Z7Result estimateSize(BaseCommand item, int[] syncId) {
        return lookup(item, syncId);
    }

    public final Z7Result getItemState(BaseCommand item, int[] syncId) {
        return lookup(item, syncId);
    }

    public final ChangeRecord getChangeRecord(int syncId) {
        ChangeRecord[] found = new ChangeRecord[1];
        store.getMapItemBySyncId(syncId, found);
        return found[0];
    }

    public final ChangeRecord findItem(BaseCommand item) {
        ChangeRecord[] found = new ChangeRecord[1];
        store.getMapItemByNativeId(item, found);
        return found[0];
    }

    private static int folderId(BaseOperation folder) {
        return folder instanceof ByteValue ? ((ByteValue) folder).value : 0;
    }
}
