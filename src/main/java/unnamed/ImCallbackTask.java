package unnamed;

/**
 * A wrapper task to schedule application or UI specific activities.
 */
final class ImCallbackTask implements Runnable {

    /**
     * The owner for this callback task.
     */
    private final ClientCore2 owner;

    /**
     * Create an instance of this task.
     *
     * @param owner Owner for this task instance.
     */
    ImCallbackTask(final ClientCore2 owner) {
        this.owner = owner;
    }

    /**
     * Calls onItemChanged with a null item and true each time it runs.
     */
    public final void run() {
        owner.onItemChanged(null, true);
    }
}
