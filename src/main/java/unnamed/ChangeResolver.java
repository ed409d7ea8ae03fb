package unnamed;

/**
 * Resolves a new local change against one already waiting in the transaction log.
 */
public interface ChangeResolver {

    /**
     * Merges the logged change with the new one and puts the change to log in result[0] (null
     * when nothing is left to send).
     *
     * @param logged the change waiting in the log
     * @param change the new change of the same item
     * @param result receives the change to log
     * @param forced true when the logged change had failed and is replaced whatever it held
     * @return true when the logged change is to be replaced by the result, false when the result
     *         is logged after it
     */
    boolean resolve(SyncRecord logged, SyncRecord change, SyncRecord[] result, boolean forced);
}
