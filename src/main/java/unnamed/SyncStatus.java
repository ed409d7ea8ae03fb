package unnamed;

import java.util.Hashtable;

/**
 * Sync state of one service (a requested check, the last sync time) and, statically, which
 * accounts are checking for updates.
 */
public final class SyncStatus {

    private static final Hashtable running = new Hashtable();

    private boolean requested;
    private long lastSync;

    /** Marks the account as checking for updates. */
    public static void begin(Account account) {
        synchronized (running) {
            Integer n = (Integer) running.get(new Integer(account.accountId));
            running.put(new Integer(account.accountId), new Integer(n == null ? 1 : n.intValue() + 1));
        }
        UiController.forwardFlags(new int[]{128});
    }

    /** Ends one check of the account. */
    public static void end(Account account) {
        synchronized (running) {
            Integer n = (Integer) running.get(new Integer(account.accountId));
            if (n == null || n.intValue() <= 1) {
                running.remove(new Integer(account.accountId));
            } else {
                running.put(new Integer(account.accountId), new Integer(n.intValue() - 1));
            }
        }
        UiController.forwardFlags(new int[]{128});
    }

    final synchronized void requested() {
        requested = true;
    }

    final synchronized void received() {
        lastSync = System.currentTimeMillis();
    }

    /**
     * Called after each sync packet: step 1 records the packet, step 2 tells whether a
     * requested check is answered by it (and clears the request).
     */
    public final synchronized boolean update(short folder, int step) {
        if (step == 1) {
            lastSync = System.currentTimeMillis();
            return false;
        }
        boolean done = requested;
        requested = false;
        return done;
    }

    public final synchronized void cancel() {
        requested = false;
    }

    public final synchronized void setLastSync(long time) {
        lastSync = time;
    }

    public final synchronized void resetSync() {
        requested = false;
        lastSync = 0;
    }
}
