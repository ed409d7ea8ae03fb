package unnamed;

import java.util.TimerTask;

/**
 * Runs two minutes after a folder view showed "Retrieving messages ...": when the account has
 * still not synced once, a check for new mail is started; the view is redrawn either way.
 */
final class RetrieveTimerTask extends TimerTask {
    private final EmailFolderView view;

    RetrieveTimerTask(EmailFolderView view) {
        this.view = view;
    }

    public final void run() {
        Account account = EmailFolderView.getAccountOf(view);
        if (account != null && account.lastSyncTime == 0L && !AccountList.isBusy(account)) {
            TaskScheduler.submitCheckForUpdates(account, null);
        }
        view.needsRedraw = true;
        view.repaint();
    }
}
