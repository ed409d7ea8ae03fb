/*
 * Deferred handler that, for an InputField request of kind -1 with event 8, creates the owner's
 * FileBrowser over its attachments on first use and reuses it to handle the left soft key.
 */
package unnamed;

final class PendingAction implements Runnable {
    private final BaseItem request;
    private final int eventType;
    private final MessageComposer owner;

    PendingAction(MessageComposer owner, BaseItem request, int eventType) {
        this.owner = owner;
        this.request = request;
        this.eventType = eventType;
    }

    public final void run() {
        if ((this.request instanceof InputField) && this.request.getKind() == -1 && this.eventType == 8) {
            if (this.owner.attachmentListener == null) {
                this.owner.attachmentListener = new FileBrowser(this.owner.attachments);
            }
            this.owner.attachmentListener.handleLeftSoftKey();
        }
    }
}
