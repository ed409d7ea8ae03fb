package unnamed;

import java.util.TimerTask;

/**
 * A job for one account, run on its own thread or by the timer: kinds 1 (a refresh, as at start),
 * 3 (the account's pending timer task) and 4 (sync now) check the account for updates.
 */
public final class AccountTask extends TimerTask {
    private final Account account;
    private final int kind;

    public AccountTask(Account account, int kind) {
        this.account = account;
        this.kind = kind;
    }

    public final void run() {
        // An account removed from the store meanwhile is left alone.
        AccountList store = ClientCore.getStore();
        if (store != null && store.find(account.accountId) != account) {
            Log.info("Account task " + kind + " dropped, account " + account.accountName + " is gone");
            return;
        }
        switch (kind) {
            case 1:
            case 3:
            case 4:
                TaskScheduler.submitCheckForUpdates(account, null);
                break;
            default:
                Log.warn("Unknown account task " + kind);
        }
    }
}
