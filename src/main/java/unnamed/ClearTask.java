package unnamed;

/**
 * Calls the viewer's selection callback with an empty value.
 */
final class ClearTask implements Runnable {

    private final MessageViewer controller;

    ClearTask(MessageViewer controller) {
        this.controller = controller;
    }

    /**
     * Passes an empty string, never null.
     */
    public void run() {
        controller.onDirectorySelected("");
    }
}
