package unnamed;

/**
 * New-mail popup for an account: tells the user how many unread messages the inbox holds. Runs on
 * its own thread because the dialog stack may block while the application is brought back to the
 * foreground.
 */
final class NotifyTask implements Runnable {
    private final Account account;

    NotifyTask(Account account) {
        this.account = account;
    }

    public final void run() {
        int unread = 0;
        try {
            Folder inbox = (Folder) account.getDataStore().getMailDataStore().folders.get(1);
            if (inbox != null) {
                unread = inbox.attempts;
            }
        } catch (Exception e) {
            Log.error("[NotifyTask] inbox not available", e);
        }
        String text = unread > 1
                ? MessageFormatter.formatTemplate("You have {0} unread messages in {1}.",
                        new String[] { Integer.toString(unread), account.accountName })
                : MessageFormatter.formatTemplate("You have new mail in {0}.",
                        new String[] { account.accountName });
        CommandScreen.showDialog(text, 512, null);
        UiController.repaintCurrent();
    }
}
