package unnamed;

/**
 * Folds a new local change of an item into the change still waiting for it in the transaction
 * log, so that each item goes to the server once with its latest state.
 */
public final class ChangeStrategy implements ChangeResolver {

    public final boolean resolve(SyncRecord logged, SyncRecord change, SyncRecord[] result, boolean forced) {
        if (logged.getUpdateType() == BaseService.UPDATE_DELETE && !forced) {
            // A deleted item that shows up again is sent after the delete, not merged with it.
            result[0] = change;
            return false;
        }
        SyncRecord merged = new SyncRecord(change);
        if (logged.getUpdateType() == BaseService.UPDATE_ADD && change.getUpdateType() == BaseService.UPDATE_CHANGE) {
            // The server has not had the item yet: it still gets an add, with the new data.
            merged.setUpdateType(BaseService.UPDATE_ADD);
        }
        // The merged change covers every local change since the first one that was logged.
        merged.setLocalChangeCountStart(logged.getEffectiveChangeCount());
        result[0] = merged;
        return true;
    }
}
