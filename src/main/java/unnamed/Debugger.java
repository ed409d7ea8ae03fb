package unnamed;

import java.io.InputStream;

/**
 * Handles incoming sync packages for accounts.
 */

public final class Debugger implements CommandHandler, BoolValue {

	public Debugger(ActivityTrackingConnection session) {
		this.session = session;
	}
	private ActivityTrackingConnection session;
	/**
	 * callType is 1 for requests, 2 for responses and 3 for notifications. Returns
	 * FlaggedGroup1Code4 when the account or its service handler is missing. Otherwise it returns
	 * NONE, even if processing threw.
	 */
	private Z7Result processSyncData2(Object sessionData, PacketHeader command,
			short serviceId, short commandId, InputStream data, int callType) {
		Log.info("SDSyncContentHandler received "
				+ PacketMultiplexer.contentIdString(serviceId)
				+ ", commandId: " + commandId + " from "
				+ command.getSourceAddress() + " callType:" + callType);
		UniqueId address = command.getDestinationAddress();
		// The account is looked up by the byte from the address's getVersion().
		byte id = address.getVersion();	
		AccountList store = ClientCore.getStore();
		Account account = store.find(id);
		if(account == null) {
			Log.error("The account doesn't exist for this ID! " + id + " - returning Z7_E_FAIL");
			return Z7Result.FAILED;
		}
		Log.debug("Account " + account.accountName + " got "
				+ PacketMultiplexer.contentIdString(serviceId));
		BaseService accountSyncHandler = account
				.initServiceEntry(serviceId);
		if (accountSyncHandler == null) {
			Log.fatal("SYNC processSyncData() FAILED, accountSyncHandler is for "
					+ PacketMultiplexer.contentIdString(serviceId)
					+ " NULL. Returning Z7_E_FAIL");
			return Z7Result.FAILED;
		} else {
			if(AccountList.needsRefresh(account)) {
				UiController.flushSink();
			}
			// The account is released in finally, so it is freed even when the handler throws. The
			// session is still told the package was processed.
			try {
				accountSyncHandler.beginSync(1);
				accountSyncHandler.processData(sessionData, data, callType);
				accountSyncHandler.endSync();
			}catch (Exception e) {
				Log.error("Error in processing Sync package for "
						+ account.accountName, e);
			}finally {
				//
				// release the account here.
				//
				AccountList.release(account);
			}

			session.acknowledge(id, command.getSourceAddress(), sessionData);

			Log.debug("Sync package processing STATUS_DONE for "
					+ account.accountName);
			if (account.initServiceEntry(serviceId).getSyncHandler() != null) {
				account.initServiceEntry(serviceId)
						.getSyncHandler().update((short)0, 1);
			}

			boolean completedSync = false;
			// completedSync records whether update(0, 2) reported completion; it decides the
			// refresh below.
			if (account.initServiceEntry(serviceId).getSyncHandler() != null) {
				if (account.initServiceEntry(serviceId).getSyncHandler()
					.update((short)0, 2)) {
					completedSync = true;
				}
			}

			account.getServiceContent((short) 258);
			
			// Only service 256 updates lastSyncTime.
			if(serviceId == 256) {
				account.lastSyncTime = System.currentTimeMillis();
			}												

			UiController.forwardFlags(new int[] { 128 });
			if (account.dirty) {
					UiController.notifyEvent(account, serviceId);
			}

			account.setAccountStatus((byte) 3);
			account.setEndpointState((byte) 1);
			// call type 3 is a notification
			if(callType == 3
				&& !completedSync) {
					account.refresh();
			}

			// Collect garbage after each sync package
			System.gc();

			return Z7Result.NONE;
		}
	}
	/**
	 * Handle an account sync request
	 * 
	 * @param sessionData
	 * @param command
	 * @param serviceId
	 * @param commandId
	 * @param data
	 * @return ResultCode
	 */
	public Z7Result handleRequest(Object sessionData, PacketHeader command, short serviceId, short commandId, InputStream data) {
		int pushType = 1;
		return processSyncData2(sessionData, command, serviceId, commandId, data, pushType);
	}

	/**
	 * Handle an account sync response
	 * 
	 * @param sessionData
	 * @param command
	 * @param serviceId
	 * @param commandId
	 * @param data
	 * @return ResultCode
	 */

	public Z7Result handleResponse(Object sessionData, PacketHeader command, short serviceId, short commandId, InputStream data) {
		int pushType = 2;
		return processSyncData2(sessionData, command, serviceId, commandId, data, pushType);
	}

	/**
	 * Handle an account sync notification
	 * 
	 * @param sessionData
	 * @param command
	 * @param serviceId
	 * @param commandId
	 * @param data
	 * @return ResultCode
	 */
	public Z7Result handleNotification(Object sessionData, PacketHeader command,
			short serviceId, short commandId, InputStream data) {
		return processSyncData2(sessionData, command, serviceId, commandId, data, 3);
	}

	/**
	 * Force all pending actions to be sent.
	 * 
	 * @param callback
	 *            CallbackInteface
	 */
	public static void forceSendAll(CallbackListener callback) {
		if (Log.isDebug()) {
			Log.warn("Call forceSendAllPendingAction");
		}

		SyncMapDataStore.cancelInactivityTimer();

		TaskScheduler.submitPendingForAccounts(callback);
	}

	/**
	 * Removes one stored pending packet of the account.
	 * @param account
	 * @param serviceId id of the stored packet
	 */
	public static void requestSync(Account account, int serviceId) {
		Codec.delete(6, account.accountId, serviceId);
	}
	
	/**
	 * Returns the account's stored packets and puts their ids in index[0], which needs at least
	 * one slot. Ids are swapped together with packets, so index[0][i] is always the id of packet
	 * i.
	 */
	public static byte[][] loadSortedPackets(Account account, int[][] index) {
		
		Codec socketOut = Codec.open(6, account.accountId);
		int[] ids = socketOut.getIds();
		byte[][] requests = new byte[ids.length][];
		for(int i = 0; i < ids.length; i++) {
			requests[i] = socketOut.read(ids[i]);
		}
		index[0] = ids;
		// Bubble sort by the high nibble of each packet's first byte, then by row
		boolean sorted = false;
		// Equal keys go in row order, the order they were stored in (the store's enumeration order
		// is not defined). A pass with no swap ends the sort, and null packets are never moved.
		for(int end = index[0].length - 1; end >= 1 && !sorted; end--) {
			sorted = true;	
			for(int curIndex = 0; curIndex < end; curIndex++) {
				// The first byte is signed, so 0x90 gives -7 and sorts before 0x10, which gives 1.
				if(requests[curIndex] != null && requests[curIndex+1] != null && ((requests[curIndex][0]>>4) > (requests[curIndex+1][0]>>4)
						|| (requests[curIndex][0]>>4) == (requests[curIndex+1][0]>>4) && index[0][curIndex] > index[0][curIndex+1])) {
					// We'll need to switch them
					byte[] temp = requests[curIndex+1];
					requests[curIndex+1] = requests[curIndex];
					requests[curIndex] = temp;
					int temp2 = index[0][curIndex+1];
					index[0][curIndex+1] = index[0][curIndex];
					index[0][curIndex] = temp2;
					sorted = false;
				}
			}
		}
		return requests;	
	}

}
