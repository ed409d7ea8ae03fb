/*
 * Keeps one account's sync state: data stores for content ids 256, 257 and 258, a descending sync
 * id counter, cached transaction logs and a queue of pending change entries. A deletion, change or
 * addition is either encoded into store 6 as a pending entry or, when sync isn't allowed and no
 * persist flag applies, handed straight to the matching store and service. Each pending entry
 * starts with a byte whose low nibble gives the kind (0 deleted, 2 changed, 1 added) and whose
 * high nibble picks between startPendingTxTask and Debugger.forceSendAll. Store 5 holds the sync
 * id in slot 1 and the saved logs in slots from toSyncStoreId, and initDataStore or
 * rebuildSyncCache must run before the log accessors. A static inactivity timer shared by all
 * instances is restarted when a 256 deletion or a TextBody change is persisted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;

public final class SyncMapDataStore {
	/**
	 * Class-wide monitor taken by purgeItemsOfType, so its scans run one at a time across all
	 * instances; the synchronized methods lock the instance instead.
	 */
	public static final Object LOCK = new Object();

	/**
	 * Data stores keyed by content id, filled by initDataStore; entries stay in the map after
	 * deleteDataStore or clearDataStores, which only reset them.
	 */
	private Record dataStores;
	/**
	 * Last issued sync id; counts down from -1 and is kept in slot 1 of store 5 by persistSyncId.
	 */
	private int syncId;
	/**
	 * Cache keyed by sync store id whose values are ItemMaps holding a Record under "tx_logs";
	 * null until initDataStore or rebuildSyncCache creates it.
	 */
	private Record syncTxLogs;
	/**
	 * Static, so one timer is shared by every instance.
	 */
	public static TimerTask inactivityTimer;
	/** time in miliseconds when inactivity timer was started. 0 if not started. */
	public static long inactivityStart = 0;
	/** time in miliseconds when the inactivity timer was last restarted. 0 if not started. */
	public static long inactivityLast = 0;

	/**
	 * Restarts the repeating inactivity task; inactivityStart keeps its first value across
	 * restarts and only inactivityLast moves; the start time is carried over the cancel below.
	 */
	private static void startInactivityTimer(boolean force) {
		// This cancel zeroes inactivityStart, so its value is kept and restored around it.
		final long start = inactivityStart;
		cancelInactivityTimer();
		inactivityStart = start;

		if(inactivityStart == 0)
			inactivityStart = inactivityLast = System.currentTimeMillis();
		else
			inactivityLast = System.currentTimeMillis();

		if(Log.isDebug()) {
			Log.warn("setInactivityTimer force:" +force);
		}

		inactivityTimer = new ScheduledTask(6);
		try {
			// An IllegalStateException from scheduling is dropped; the timestamps and
			// inactivityTimer stay set as above.
			ClientCore.scheduleTaskAt(inactivityTimer, 60000, 60000, false);
		} catch (IllegalStateException e) {
			// ignore it
		}
	}

	public static void cancelInactivityTimer() {
		if(Log.isDebug()) {
			Log.warn("cancelInactivityTimer");
		}

		inactivityStart = inactivityLast = 0;

		// The null check lets this run when no timer is active, for example twice in a row.
		if (inactivityTimer != null) {
			inactivityTimer.cancel();
			inactivityTimer = null;
		}
	}

	/**
	 * Set true by rebuildSyncCache; this class never sets it back to false.
	 */
	boolean syncCacheBuilt = false;
	private int folderId;
	private Account folder;

	public SyncMapDataStore(final Account folder) {
		this.folderId = folder.accountId;
		this.folder = folder;
		// The store map starts empty and syncTxLogs stays null, so initDataStore must run for a
		// content id before its store or log is used.
		dataStores = new Record();
		// Starts the counter at -1 in memory only; rebuildSyncCache later loads the persisted
		// value.
		resetSyncId(false);
	}

	/**
	 * Creates the store for a known content id on first use, marks it delivery pending and loads
	 * its saved transaction log; ids other than 256, 257 and 258 return early.
	 */
	public final void initDataStore(final short id) {
		SyncDataStore dataStore = null;
		if (null == (dataStore = (SyncDataStore) dataStores.get(id))) {
			switch (id) {
			case 256: 			dataStore = new MailDataStore(this); break;

			case 257:			dataStore = new CalendarStore(this); break;

			case 258:			dataStore = new ContactStore(this); break;

			// No store is made for 281, so it returns like an unknown id.
			case 281:
			default: 			return;
			}
			Log.info("Datastore " + dataStore.getClass().getName() + " added for id:"+id);
			dataStores.put(id, dataStore);
		}
		// A store that is already delivery pending is only logged; the log loading below still
		// runs.
		if (!dataStore.deliveryPending) {
			dataStore.markDeliveryPending();
		} else {
			Log.error("Data store already intialized: " + id);
		}
		if (syncTxLogs == null) {
			syncTxLogs = new Record();
		}

		// Example: id 257 maps to sync store id 4, so its log is cached and loaded under 4.
		final short syncStoreId = toSyncStoreId(id);
		// Loaded once per sync store id; a failed or empty load yields a fresh Record, so the
		// cache gets an entry either way.
		if(syncTxLogs.get(syncStoreId) == null) {
			Record txLogs = null;
			try { txLogs = (Record)Codec.load(5, folderId, syncStoreId); } catch (Exception e) {
				Log.error("ADC.rebuildSyncCache FAILED to read the Sync Tx Log", e);
			}
			if (txLogs == null) { txLogs = new Record(); }
			// The Record sits under "tx_logs" in an ItemMap, the shape saveSyncTxLog and
			// getSyncTxLog read back.
			final ItemMap syncTxLog = new ItemMap(2);
			syncTxLog.put("tx_logs", txLogs);
			syncTxLogs.put(syncStoreId, syncTxLog);
		}
		Log.warn("DataStore initialized for content ID: " +id );
	}

	/**
	 * Reloads each store's map items and the sync id counter from slot 1 of store 5, falling back
	 * to -1 when absent or unreadable, and drops all cached transaction logs.
	 */
	public final void rebuildSyncCache() {
		for(int i =0;i<dataStores.size();i++) {
			final SyncDataStore dataStore = (SyncDataStore) dataStores.valueAt(i);
			dataStore.markDeliveryPending();
			dataStore.rebuildSyncCache();
		}
		try {
			final Object o = Codec.load(5, folderId, 1);
			// Slot 1 never clashes with a log slot, since toSyncStoreId returns only 0, 2, 3, 4 or
			// 5.
			if(o == null) { syncId = -1; } else {
				syncId = ((Integer) o).intValue();
				Log.debug("Retrieved sync ID counter: " + syncId);
			}
		} catch (Exception e) {
			Log.error("ADC.rebuildSyncCache FAILED to read the stored sync id", e);
			syncId = -1;
		}
		// Replacing the cache with an empty Record makes each later initDataStore reload its log
		// from store 5.
		syncTxLogs = new Record();
		syncCacheBuilt = true;
	}

	protected final int nextSyncId() {
		// Example: from -1 the first call returns -2; once the counter is Integer.MIN_VALUE the
		// next call resets to -1 and returns -2, so the decrement never overflows and ids lie
		// between Integer.MIN_VALUE and -2.
		if(syncId <= Integer.MIN_VALUE) {
			Log.debug("Used up all sync ids, Wrapping to the start");
			syncId = -1;
		}
		syncId--;;
		Log.info("[Z7SyncMapDataStore.nextSyncId()] = " + syncId);
		// A save is attempted for each id before it is returned, so a rebuild resumes counting
		// below it.
		persistSyncId();
		return syncId;
	}

	public final MailDataStore getMailDataStore() {
		return (MailDataStore) dataStores.get(256);
	}

	public final SyncDataStore getDataStore(final int id) {
		Log.info("" + dataStores.size() + " DSs");
		// Returns null for an id that initDataStore never added.
		return (SyncDataStore) dataStores.get(id);
	}

	final void resetSyncId(final boolean writeToDb) {
		this.syncId = -1;
		if (writeToDb) { persistSyncId(); }
	}

	/**
	 * Resets the service, store and log for the given content id.
	 */
	public final synchronized void deleteDataStore(final short id) {
		// Resets the service first, then drops the cached log and resets the store; the store
		// entry stays in the map, so a later initDataStore reuses it.
		BaseService imapService = folder.getServiceEntry(id);
		if (imapService != null) {
			imapService.reset();
		}
		if (syncTxLogs != null) {
			final short syncStoreId = toSyncStoreId(id);
			// Only the in-memory log is dropped; the copy in store 5 changes only through
			// saveSyncTxLog or clearSyncTxLog.
			syncTxLogs.remove(syncStoreId);
		}

		final SyncDataStore dataStore = (SyncDataStore) dataStores.get(id);
		if (dataStore != null) {
			dataStore.resetStore();
		}

		Log.warn("DataStore deleted for content ID: " + id);
	}

	public final synchronized void clearDataStores() {
		// Store 6 holds the pending entries and store 5 the sync id and saved logs; the in-memory
		// syncId and syncTxLogs are left as they are.
		Codec.getStore(6, folderId).clear();
		Codec.getStore(5, folderId).clear();
		for(int i = dataStores.size() - 1; i >= 0; i--) {
			final SyncDataStore store = (SyncDataStore) dataStores.valueAt(i);
			if (store != null) {
				store.resetStore();
			}
		}
	}

	public final synchronized void flushTxLogs() {
		Codec.getStore(6, folderId).flush();
		Codec.getStore(5, folderId).flush();
	}

	private boolean isSyncAllowed() {
		// Sync is refused only when the connection is restricted, the account status isn't 4 and
		// none of the three content services has requests or is busy.
		if (ClientCore.getConnection().isRestricted(false) && folder.accountStatus != 4 && !hasPendingData() ) {
			return false;
		}
		return true;
	}

	/**
	 * Persist a ITEM_DELETED change, or apply it right away when sync isn't allowed and the item is no mail.
	 * @return true if the deletion was applied right away, false if it was queued as a pending TX.
	 */
	final boolean persistItemDeleted(final ChangeRecord record) throws IOException {
		int isPersistFlag = 0;
		final BaseCommand key = record.getOwner();
		// The owner is cast to MailIdentifier only after its command type is 101; type 256 then
		// forces persisting.
		if (key.getCommandType() == 101) {
			if(((MailIdentifier)record.getOwner()).type == 256) {
				isPersistFlag = 1;
				// reset inactivity timer
				startInactivityTimer(true);
			}
		}

		if (isSyncAllowed() || isPersistFlag == 1) {
			final ByteArrayOutputStream strm = new ByteArrayOutputStream();
			final DataOutputStream tmp = new DataOutputStream(strm);
			// High nibble is the flag and low nibble 0 marks a deletion: flag 1 gives 0x10, flag 0
			// gives 0x00.
			tmp.writeByte(isPersistFlag << 4);
			ObjectSerializer.writeObject(tmp, record);
			savePendingTx(strm, tmp);
			Log.info("Persisting ITEM_DELETED and submitting task to process Pending TX.");
			return false;
		}
		applyItemDeleted(record);
		return true;
	}

	/**
	 * Persist a ITEM_CHANGED change, or handle it right away when sync isn't allowed and the key is no TextBody.
	 */
	final void persistItemChanged(final ChangeRecord record, final ChangeKey changeKey) throws IOException {
		int persistFlag = 0;
		if (changeKey instanceof TextBody) {
			persistFlag = 1;
			// Reset inactivity timer
			startInactivityTimer(true);
		}
		if (isSyncAllowed() || persistFlag==1) {
			final ByteArrayOutputStream strm = new ByteArrayOutputStream();
			final DataOutputStream tmp = new DataOutputStream(strm);
			// Low nibble 2 marks a change: a TextBody key gives 0x12, any other key 0x02.
			tmp.writeByte((persistFlag << 4) + 2);
			final MailIdentifier mailId = (MailIdentifier) record.getOwner();
			// The content type follows the kind byte so purgeItemsOfType can match it with a
			// single readShort.
			tmp.writeShort(mailId.type);
			ObjectSerializer.writeObject(tmp, record);
			changeKey.writeTo(tmp);
			savePendingTx(strm, tmp);
			Log.info("Persisting ITEM_CHANGED and submitting task to process Pending TX.");
			return;
		}
		else {
			handleItemChanged(record, changeKey);
		}
	}

	final void persistItemAdded(final ByteValue folder, final MailIdentifier mailId, final ChangeKey changeKey, final boolean isPersistFlag) throws IOException {
		if (isPersistFlag || isSyncAllowed()) {
			final ByteArrayOutputStream strm = new ByteArrayOutputStream();
			final DataOutputStream tmp = new DataOutputStream(strm);
			// Kind 1 with a zero high nibble, so savePendingTx calls Debugger.forceSendAll for
			// every added item, even when isPersistFlag is true.
			tmp.writeByte(1);
			try {
				Log.info("Serializing add item data to pending_tx: folder=[" + folder + "] item=[" + mailId + "] changekey=[" + changeKey + "]");
				ObjectSerializer.writeObject(tmp, new Integer(0));
				folder.writeTo(tmp);
				mailId.write(tmp);
				changeKey.writeTo(tmp);
				Log.debug(" ...serializing done");
			} catch (final Exception e) {
				Log.warn("Error serializing item to pending_tx! ", e);
			}
			savePendingTx(strm, tmp);
			Log.info("Persisting ITEM_ADDED and submitting task to process Pending TX.");
			return;
		} else {
			// Without sync, pending data is sent first and the item then goes straight to its
			// service through updateItem.
			Debugger.forceSendAll(null);
			updateItem(folder, mailId, changeKey);
		}
	}
	private void savePendingTx(final ByteArrayOutputStream strm, final DataOutputStream tmp) {
		// Each caller writes the kind byte first, so writtenData is never empty here.
		final byte writtenData[] = strm.toByteArray();
		// A failed save is only printed; the dispatch below still runs.
		try { Codec.save(6, folderId, -1, writtenData); }
		catch (final Exception e) { e.printStackTrace(); }
		// the high nibble of the first byte holds the persist flag
		final byte txType = (byte) (writtenData[0] >> 4);
		// Shifting the signed byte gives 0 or 1 for the flags written by the persist methods; 0
		// forces an immediate send and 1 queues the pending-entry task.
		if (txType==0) {
			Debugger.forceSendAll(null);
		} else {
			startPendingTxTask();
		}
		DateUtils.closeQuietly(tmp);
	}
	public final void applyItemDeleted(final ChangeRecord record) {
		final ByteValue[] syncKey = new ByteValue[1];
		final MailIdentifier mailId = (MailIdentifier) record.getOwner();
		// The store is found by the owner's content type; with no store or a failed newItem
		// nothing is notified.
		final SyncDataStore mailstore = (SyncDataStore) dataStores.get(mailId.type);
		if(mailstore != null) {
			// newItem fills syncKey[0] with the key then passed to the service.
			final Z7Result result = mailstore.newItem(record.getHandle(), syncKey);
			if(Z7Result.isSuccess(result)) {
				final BaseService imapService = folder.getServiceEntry(mailId.type);
				if(imapService != null) {
					imapService.itemDeleted(syncKey[0], mailId);
				}
			}
		}
	}

	/**
	 * Applies a change; for mail the unread and flagged states are written to the stored message first.
	 */
	public final void handleItemChanged(final ChangeRecord record, final ChangeKey changeKey) {
		// This local folderId wraps the record handle and hides the int field of the same name.
		final ByteValue folderId = new ByteValue(record.getHandle());
		if (changeKey instanceof TextBody) {
			boolean isChanged = false;
			// Only the fields set below are filled, and merge applies this partial message onto
			// the stored one.
			final MailMessage mail = new MailMessage();
			if (((TextBody) changeKey).data.containsKey(1054724)) {
				isChanged = true;
				// The stored value is applied as is, so this can mark the mail read as well as
				// unread.
				mail.setUnread(((TextBody) changeKey).data.getBoolean(1054724, false));
			}

			// Flagging is only ever set here; a false or missing value leaves the flag as it was.
			if (((TextBody) changeKey).data.getBoolean(1054752, false)) {
				isChanged = true;
				mail.setFlagged(true);
			}

			if (isChanged) {
				try {
					final MailHeader header = getMailDataStore().findHeader(record);
					// The stored body is loaded from store 3 at the header's index.
					MailMessage mbMail = (MailMessage) Codec.load(3, folder.accountId, header.index);
					mbMail.merge(mail);
					if(!getMailDataStore().saveMessageBody(header, mbMail)) {
						UiController.log(8192, "Memory low, please delete some mails.");
					}
					getMailDataStore().refreshHeader(header);
				} catch (final Exception e) {
					Log.warn("itemChanged() failed persisting updated mail", e);
				}
			}
			// The service hears of the change even when neither value was present, and gets the
			// possibly empty message.
			notifyStore(256, folderId, record, changeKey, mail);
			return;
		}
		CalendarStore bookmarkDataStore;
		// A CalendarStamp key is handled only when the 257 store exists; any other key type does
		// nothing.
		if (changeKey instanceof CalendarStamp && (bookmarkDataStore = (CalendarStore) dataStores.get(257)) != null) {
			final MailIdentifier bookmarkPIM = (MailIdentifier) record.getOwner();
			final ConfigBlock bookmark = bookmarkDataStore.getRecord(bookmarkPIM.getIntId2());
			notifyStore(257, folderId, record, changeKey, bookmark);
		}
	}

	private void notifyStore(final int type, final ByteValue folderId, final ChangeRecord record, final ChangeKey changeKey, ConfigBlock configBlock) {
		final BaseService imapService = folder.getServiceEntry(type);
		if(imapService != null) {
			// Action 1 is passed for every change notified through this method.
			imapService.notifyChange(folderId, record.getOwner(), changeKey, null, configBlock, 1);
		}
	}

	public final void handleContentAdded(final ConfigBlock configBlock) {
		Log.debug("Calling Z7SyncContentHandler.itemChanged()");
		final ByteValue[] folderId = new ByteValue[1];
		// The key comes from the mail store whatever the content type, so this needs the 256 store
		// even for calendar or contact content.
		Z7Result result = getMailDataStore().newItem(2, folderId);
		if (Z7Result.isSuccess(result)) {
			ByteValue folder = folderId[0];
			BaseCommand[] key = new BaseCommand[1];
			ChangeKey[] changeKey = new ChangeKey[1];
			// storeType stays -1 for unknown content, and action stays 0 for mail.
			int storeType = -1;
			int action = 0;
			if (configBlock instanceof MailMessage) {
				storeType = 256;
			} else if(configBlock instanceof ContentExtractor) {
				storeType = 258;
				action = 4;
			} else if(configBlock instanceof Bookmark) {
				storeType = 257;
				action = 4;
			} else {
				Log.fatal("Wrong content added, ignoring");
			}
			SyncDataStore dataStore = (SyncDataStore) dataStores.get(storeType);
			if (dataStore != null) {
				// createMergedEntry fills key[0] and changeKey[0], which the notify call passes
				// on.
				result = dataStore.createMergedEntry(folder, configBlock, key, changeKey);
				if (Z7Result.isSuccess(result)) {
					// this.folder is needed because the local ByteValue named folder hides the
					// Account field.
					final BaseService gapiService = this.folder.getServiceEntry(storeType);
					if(gapiService != null) {
						gapiService.notifyChange(folder, key[0], changeKey[0], null, null, action);
					}
					// The block is marked unmodified only after a successful merge.
					configBlock.setModified(false);
				}
			}
		}
	}

	public final void updateItem(final ByteValue folderId, final MailIdentifier mailId, final ChangeKey changeKey) {
		final SyncDataStore dataStore = (SyncDataStore) dataStores.get(mailId.type);
		if(dataStore != null) {
			final BaseService imapService = folder.getServiceEntry(mailId.type);
			int action = 0;
			// Calendar and contact items notify with action 4, mail and other types with 0, the
			// same choice handleContentAdded makes.
			switch (mailId.type) {
			case 257:
				action = 4;
				break;
			case 258:
				action = 4;
				break;
			}
			if(imapService != null) {
				imapService.notifyChange(folderId, mailId, changeKey, null, null, action);
			}
		}
	}

	public final void startPendingTxTask() {
		synchronized (this) {
			if (hasPendingTxs()) {
				Log.info(folder.accountName + " has  pending TXs");
				// When connected the entry is submitted at once; otherwise a Task of type 1
				// carrying the account in param 1 goes to the retry list.
				if (ClientCore.getConnection().isConnected()) {
					Log.debug("Added PendingTXTask to queue");
					TaskScheduler.submitPendingTransaction(folder, null, false);
				} else {
					Log.debug("Added PendingTXTask to retriables. Connection status " + ClientCore.getConnection().getStatus());
					final Task pendingTask = new Task(1);
					pendingTask.setParam(1, folder);
					TaskScheduler.retryTask(pendingTask);
				}
			}
		}
	}

	private boolean hasPendingTxs() {
		final boolean txEmpty;
		// Locking this again is allowed because Java monitors are reentrant, and
		// startPendingTxTask already holds it.
		synchronized (this) {
			txEmpty = Codec.getStore(6, folderId).isEmpty();
		}
		return !txEmpty;
	}

	/**
	 * Same value as the folderId field set in the constructor.
	 */
	public final int getFolderId() { return folder.accountId; }

	public final boolean hasPendingData() {
		if(!storeHasPending((short) 256)
				&&!storeHasPending((short) 258) &&
				!storeHasPending((short) 257) ) {
			return false;
		}
		return true;
	}

	private boolean storeHasPending(short storeType) {
		ClientMailSyncServiceInfo serviceInfo;
		BaseService imapService = folder.getServiceEntry(storeType);
		if (imapService != null ) {
			serviceInfo = (ClientMailSyncServiceInfo) imapService.getServiceInfo();
			// A queued request or a busy service counts as pending; the service info is cast to
			// ClientMailSyncServiceInfo for each type checked.
			if((!serviceInfo.requests.isEmpty()) || imapService.isBusy()) {
				return true;
			}
		}
		return false;
	}
	private void persistSyncId() {
		try {
			// Slot 1 of store 5; a failed save is printed and the debug line below still logs
			// success.
			Codec.save(5, folderId, 1, new Integer(syncId));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		Log.debug("persisted the m_currentSyncId");
	}

	public final void saveSyncTxLog(short storeType) {
		final short storeId = toSyncStoreId(storeType);
		// Needs syncTxLogs from initDataStore or rebuildSyncCache; a store type with no cached log
		// saves nothing.
		final ItemMap syncStoreLog = (ItemMap) syncTxLogs.get(storeId);
		if(syncStoreLog != null) {
			Record txLogs = (Record) syncStoreLog.get("tx_logs");
			Log.info("SAVING SYNC_TX_LOG:" +storeType+" "+ txLogs);
			Codec.save(5, folderId, storeId, txLogs);
		}
	}

	public final void clearSyncTxLog(short storeType) {
		final short storeId = toSyncStoreId(storeType);
		// Writes an empty Record to the saved slot only; the cached log in syncTxLogs is
		// unchanged.
		Codec.save(5, folderId, storeId, new Record());
	}

	public final ItemMap getSyncTxLog(final short storeType) {
		final short storeId = toSyncStoreId(storeType);
		// Returns null when the log for that type was never loaded.
		return (ItemMap) syncTxLogs.get(storeId);
	}

	private static short toSyncStoreId(final short storeType) {
		switch (storeType) {
		case 256: return 2;
		case 257: return 4;

		case 258: return 3;
		case 281: return 5;
		}
		// Unknown types map to 0 and so share one slot; slot 1 is kept for the sync id.
		return 0;
	}

	public final Account getFolder() {
		return folder;
	}

	public final void purgeItemsOfType(final short i) {
		synchronized (LOCK) {
			final int[][] ids = new int[1][];// This should hold the array of ids retrieved
			// loadSortedPackets fills ids[0] with entry ids and returns the entry bytes at
			// matching indexes.
			final byte items[][] = Debugger.loadSortedPackets(folder, ids);
			for (int n = 0; n < ids[0].length; n++) {
				// An IOException while reading one entry is printed and the loop moves on to the
				// next.
				try {
					final byte data[] = items[n];
					if (data != null) {
						final ByteArrayInputStream strm = new ByteArrayInputStream(data);
						final DataInputStream tmp = new DataInputStream(strm);
						final byte log = tmp.readByte();
						final int msgId = ids[0][n];
						// The low nibble gives the kind and the flag in the high nibble is
						// ignored, so 0x12 reads as 2.
						final int typ = (log & 0x0F);
						switch (typ) {
						case 1: {
							ObjectSerializer.readObject(tmp);
							final ByteValue folder = new ByteValue();
							folder.readFrom(tmp);
							final MailIdentifier mailId = new MailIdentifier();
							mailId.read(tmp);
							// Type 1 entries hold the folder before the id; the Integer written
							// first by persistItemAdded is read and skipped above.
							if(mailId.type == i) {
								// Each entry whose content type equals i triggers requestSync with
								// its id; the rest are left alone.
								Debugger.requestSync(this.folder, msgId);
							}
							break;
						}
						case 2: {
							if(tmp.readShort() == i) {
								Debugger.requestSync(folder, msgId);
							}
							break;
						}
						case 0: {
							final ChangeRecord record = (ChangeRecord) ObjectSerializer.readObject(tmp);
							if(((MailIdentifier) record.getOwner()).type == i) {
								Debugger.requestSync(folder, msgId);
							}
							break;
						}
						}
						tmp.close();
						strm.close();
					}
				} catch (final IOException e) { e.printStackTrace(); }
			}
		}
	}
}
