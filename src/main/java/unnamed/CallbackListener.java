package unnamed;

/**
 * The callback object type for callbacks with results.
 */
public interface CallbackListener {

    /**
     * Called with the result of an operation.
     * @param task the task that's sending the callback.
     * @param resultCode the result of the operation.
     */
    void onResult(Task task, Z7Result resultCode);
}
