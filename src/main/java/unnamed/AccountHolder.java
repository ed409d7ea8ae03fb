/*
 * Keeps the account list and the index of the active account, and answers lookups over that list.
 * getActiveAccount falls back to the first entry when the stored index is past the end of the
 * list. The two scans walk the list from its last entry to its first.
 */
package unnamed;

/**
 * Holds the user accounts and tracks which one is active.
 */
public final class AccountHolder {
    public AccountList accounts;
    private int activeIndex;

    public AccountHolder() {
        Log.debug("BaseCacheHolder initializing");
        accounts = new AccountList();
        activeIndex = 0;
        Log.debug("BaseCacheHolder initialized");
    }

    public final Account getAccountAt(int index) {
        return accounts.get(index);
    }

    public final void setActiveIndex(int index) {
        // The index is stored with no range check; getActiveAccount copes with an index past the
        // end.
        activeIndex = index;

        Log.info("Activating account at index" + index);
        long start = System.currentTimeMillis();
        long time = System.currentTimeMillis() - start;
        Log.info("Account changed to " + activeIndex + " in " + time + "ms");
    }

    public final Account getActiveAccount() {
        return (Account) (activeIndex < accounts.getList().size()
            ? accounts.getList().get(activeIndex)
            : accounts.getList().get(0));
    }

    public final Account findLastSyncingAccount() {
        Bundle accountList = accounts.getList();
        // Scanning from the end means that when several accounts have a valid calendar, the one
        // with the highest index wins; null comes back when none has one.
        for (int i = accountList.size() - 1; i >= 0; i--) {
            Account account = null;
            if ((account = (Account) accountList.get(i)).hasValidCalendar()) {
                return account;
            }
        }
        return null;
    }

    // True if any account reports a service state for service type 257
    public final boolean hasPendingRequest() {
        Bundle accountList = accounts.getList();
        for (int i = accountList.size() - 1; i >= 0; i--) {
            if (((Account) accountList.get(i)).getServiceState((short) 257) > -1) {
                return true;
            }
        }
        return false;
    }
}
