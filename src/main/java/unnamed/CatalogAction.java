/*
 * Runs a TransactionLog over one item's sync log taken from the store, saving that log after each
 * successful commit and clearing it before each reset.
 */
package unnamed;

public final class CatalogAction extends TransactionLog {

	public CatalogAction(SyncMapDataStore map, ChangeResolver encoder, short code) {
		super(map.getSyncTxLog(code), encoder);
		this.catalog = map;
		this.itemId = code;
	}

	private SyncMapDataStore catalog;
	private short itemId;
	
	/**
	 * Commits, then saves the item's sync log.
	 */
	public final Z7Result commit() {
		Z7Result rc = super.commit();
		if (Z7Result.isSuccess(rc)) {
			try {
				catalog.saveSyncTxLog(itemId);
			} catch (Exception e) {
				// A failed save makes the whole commit report FAILED, even though the base commit
				// has already run.
				rc = Z7Result.FAILED;;
			}
		}
		return rc;
	}
	
	/**
	 * Clears the item's sync log, then resets.
	 */
	public final Z7Result reset() {
		try {
			catalog.clearSyncTxLog(itemId);
		} catch (Exception e) {
			return Z7Result.FAILED;
		}
		return super.reset();
	}
}
