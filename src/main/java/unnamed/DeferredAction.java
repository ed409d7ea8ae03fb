/*
 * Runs deferred work for one account: reads a Boolean flag from the account's service content
 * entry 257 and, when it is true, refreshes the shared Session before starting the account's sync
 * with false.
 */
package unnamed;

final class DeferredAction implements Runnable {
    private final Account contact;

    /**
     * @param cc
     *            the client core
     * @param contact
     *            the account to act on
     */
    DeferredAction(ClientCore2 cc, Account contact) {
        this.contact = contact;
    }

    public final void run() {
        boolean settingsChanged
            = (Boolean)contact
                .getServiceContent((short) 257)
                .getValue(0, -1);
        if (settingsChanged) {
            final Session session = Session.getInstance();
            session.refresh(false);
        }
        contact.startSync(false);
    }
}
