package unnamed;

/**
 * Shows a notice from the scheduler's thread, so that it comes after the tasks queued before it.
 */
final class NoticeRunner implements Runnable {
    private final String message;

    NoticeRunner(String message) {
        this.message = message;
    }

    public final void run() {
        UiController.log(4096, message);
    }
}
