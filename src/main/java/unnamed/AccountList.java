package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The account store: the accounts of the client in the order they were added, one record per
 * account in store 16 (the record ids of the old accounts store carry over). It refuses a fourth
 * account and any further account while an exclusive one is present, keeps the recently used
 * contacts and tells its listeners when an account is added (4) or removed (5).
 */
public final class AccountList {

    /** At most this many accounts can be signed in at once. */
    public static final int MAX_ACCOUNTS = 3;

    /** Store holding one record per account. */
    static final int ACCOUNT_STORE = 16;

    /** Recent contacts kept beyond this count drop the oldest one. */
    static final int MAX_RECENT = 20;

    /** Free bytes the record stores need before a new account is created. */
    static final int MIN_FREE_STORAGE = 64 * 1024;

    /** Accounts whose sync packages are being processed: account id -> nesting count. */
    private static final Hashtable inSync = new Hashtable();

    private ArrayItemList accounts = new ArrayItemList();

    /** Record id of each stored account, by account id. */
    private final Hashtable recordIds = new Hashtable();

    /** Account made by findAccount(String) for a new sign-in and not committed yet. */
    private Account pending;

    /** Recently used contacts (ContentExtractor), oldest first. */
    public final ArrayItemList entries = new ArrayItemList();

    private final Vector listeners = new Vector();

    public AccountList() {
        loadAccounts(true);
    }

    //{{{ loading and saving

    /**
     * Reads every account record from the store when asked to (or when nothing is loaded yet) and
     * returns the accounts keyed by their position in the list.
     */
    public final synchronized Record loadAccounts(boolean reload) {
        if (reload || accounts.size() == 0) {
            ArrayItemList loaded = new ArrayItemList();
            recordIds.clear();
            try {
                int[] ids = Codec.openStore(ACCOUNT_STORE, 0).getIds();
                for (int i = 0; ids != null && i < ids.length; i++) {
                    Object o = null;
                    try {
                        o = Codec.load(ACCOUNT_STORE, 0, ids[i]);
                    } catch (Exception e) {
                        Log.warn("Unreadable account record " + ids[i], e);
                    }
                    if (o instanceof Account) {
                        Account account = (Account) o;
                        if (indexOf(loaded, account.accountId) < 0) {
                            loaded.addElement(account);
                            recordIds.put(new Integer(account.accountId), new Integer(ids[i]));
                        }
                    }
                }
            } catch (Exception e) {
                Log.warn("Loading accounts failed", e);
            }
            accounts = loaded;
            Log.info("Accounts loaded: " + loaded.size());
        }
        Record result = new Record(accounts.size());
        for (int i = 0; i < accounts.size(); i++) {
            result.put(i, accounts.elementAt(i));
        }
        return result;
    }

    /**
     * Writes the account to its record. Only accounts held by the store are written, so an
     * account that was removed or never committed does not come back.
     */
    public final synchronized void saveAccount(Account account) {
        if (account == null || indexOf(accounts, account.accountId) < 0) {
            return;
        }
        Integer key = new Integer(account.accountId);
        Integer recordId = (Integer) recordIds.get(key);
        try {
            int newId = Codec.save(ACCOUNT_STORE, 0, recordId == null ? -1 : recordId.intValue(), account);
            recordIds.put(key, new Integer(newId));
        } catch (Exception e) {
            Log.error("Saving account " + account.accountName + " failed", e);
        }
    }

    public final void save(Account account) {
        saveAccount(account);
    }

    /** Writes every account; used at shutdown. */
    public final synchronized void persist() {
        for (int i = 0; i < accounts.size(); i++) {
            saveAccount((Account) accounts.elementAt(i));
        }
    }

    //}}}
    //{{{ adding and removing

    /**
     * Adds the account and writes it. An account already held is only written again. A new one is
     * refused when the store is full or holds an exclusive account.
     */
    public final boolean addAccount(Account account) {
        synchronized (this) {
            if (account == null) {
                return false;
            }
            if (indexOf(accounts, account.accountId) >= 0) {
                saveAccount(account);
                return true;
            }
            if (!canAdd()) {
                Log.warn("Account " + account.accountName + " refused: " + accounts.size() + " accounts, exclusive:" + hasExclusive());
                return false;
            }
            if (account.accountId == -1 || find(account.accountId) != null) {
                account.accountId = nextAccountId();
            }
            accounts.addElement(account);
            if (pending == account) {
                pending = null;
            }
            saveAccount(account);
        }
        notifyListeners(account, 4);
        return true;
    }

    /** Adds or rewrites the account at the end of a sign-in. */
    public final boolean commitAccount(Account account) {
        boolean added = addAccount(account);
        // An account signed in now gets its data stores as a stored one does at start.
        if (account.dataStoreManager == null) {
            account.initialize();
        }
        return added;
    }

    /**
     * Drops the account from the list and deletes its record; its data stay untouched.
     */
    public final void deleteAccount(Account account) {
        synchronized (this) {
            if (account == null) {
                return;
            }
            if (pending == account) {
                pending = null;
            }
            int index = indexOf(accounts, account.accountId);
            if (index < 0) {
                return;
            }
            accounts.removeElementAt(index);
            Integer recordId = (Integer) recordIds.remove(new Integer(account.accountId));
            if (recordId != null) {
                try {
                    Codec.delete(ACCOUNT_STORE, 0, recordId.intValue());
                } catch (Exception e) {
                    Log.error("Deleting account record " + recordId + " failed", e);
                }
            }
            inSync.remove(new Integer(account.accountId));
        }
        notifyListeners(account, 5);
    }

    /** Removes the account together with its mail and calendar data. */
    public final void removeAccount(Account account) {
        deleteAccount(account);
        if (account != null && account.dataStoreManager != null) {
            try {
                account.dataStoreManager.clearDataStores();
            } catch (Exception e) {
                Log.error("Clearing data of " + account.accountName + " failed", e);
            }
        }
    }

    /** Removes every account and its data. */
    public final void clearAccounts() {
        Bundle all = getAccounts();
        for (int i = all.size() - 1; i >= 0; i--) {
            removeAccount((Account) all.get(i));
        }
    }

    /** True while another account may be added: fewer than three and none of them exclusive. */
    public final synchronized boolean canAdd() {
        return accounts.size() < MAX_ACCOUNTS && !hasExclusive();
    }

    private boolean hasExclusive() {
        for (int i = 0; i < accounts.size(); i++) {
            Account a = (Account) accounts.elementAt(i);
            if (a.exclusive || a.isServiceFlagSet()) {
                return true;
            }
        }
        return false;
    }

    /** Smallest free id; ids travel as the version byte of the account address. */
    private int nextAccountId() {
        int id = 1;
        while (find(id) != null || (pending != null && pending.accountId == id)) {
            id++;
        }
        return id;
    }

    //}}}
    //{{{ lookup

    private static int indexOf(Vector list, int accountId) {
        for (int i = 0; i < list.size(); i++) {
            if (((Account) list.elementAt(i)).accountId == accountId) {
                return i;
            }
        }
        return -1;
    }

    /** The account with this id, or null. */
    public final synchronized Account find(int accountId) {
        int index = indexOf(accounts, accountId);
        return index < 0 ? null : (Account) accounts.elementAt(index);
    }

    public final Account findAccount(int accountId) {
        return find(accountId);
    }

    public final Account getAccount(int accountId) {
        return find(accountId);
    }

    public final Account getAccountById(int accountId) {
        return find(accountId);
    }

    /**
     * The account with this name. A name not in the store starts a new account: it gets a free id
     * and joins the store when committed.
     */
    public final synchronized Account findAccount(String name) {
        for (int i = 0; i < accounts.size(); i++) {
            Account a = (Account) accounts.elementAt(i);
            if (a.accountName != null && a.accountName.equals(name)) {
                return a;
            }
        }
        if (pending == null || pending.accountName == null || !pending.accountName.equals(name)) {
            Account a = new Account(name);
            a.accountId = nextAccountId();
            a.address = new UniqueId();
            pending = a;
        }
        return pending;
    }

    /** True if the connector's account (its user name, key 20) is already in the store. */
    public final synchronized boolean containsAccount(Record connector) {
        String name = connector.getString(20, null);
        for (int i = 0; i < accounts.size(); i++) {
            String accountName = ((Account) accounts.elementAt(i)).accountName;
            if (accountName != null && accountName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The account with this id; the mail tabs carry it as their id. */
    public final synchronized Account get(int accountId) {
        return find(accountId);
    }

    public final synchronized int count() {
        return accounts.size();
    }

    public final int getAccountCount() {
        return count();
    }

    /** A copy of the account list, safe to walk while accounts are added or removed. */
    public final synchronized Bundle getAccounts() {
        ArrayItemList copy = new ArrayItemList(accounts.size());
        for (int i = 0; i < accounts.size(); i++) {
            copy.addElement(accounts.elementAt(i));
        }
        return copy;
    }

    public final Bundle getAll() {
        return getAccounts();
    }

    public final Bundle getList() {
        return getAccounts();
    }

    public final Bundle toBundle() {
        return getAccounts();
    }

    public final Bundle getAccountList() {
        return getAccounts();
    }

    public final Bundle getEnumerator() {
        return getAccounts();
    }

    public final Bundle getDataStore() {
        return getAccounts();
    }

    /** The accounts in tab order, for icon slot assignment and tab lookups. */
    public final ArrayItemList getSlots() {
        return (ArrayItemList) getAccounts();
    }

    //}}}
    //{{{ sync bookkeeping

    /**
     * Marks the start of sync processing for the account; true when no sync of it was running, so
     * the screens must show the change.
     */
    public static boolean needsRefresh(Account account) {
        synchronized (inSync) {
            Integer key = new Integer(account.accountId);
            Integer n = (Integer) inSync.get(key);
            inSync.put(key, new Integer(n == null ? 1 : n.intValue() + 1));
            return n == null;
        }
    }

    /** Ends one sync processing started with needsRefresh. */
    public static void release(Account account) {
        synchronized (inSync) {
            Integer key = new Integer(account.accountId);
            Integer n = (Integer) inSync.get(key);
            if (n == null || n.intValue() <= 1) {
                inSync.remove(key);
            } else {
                inSync.put(key, new Integer(n.intValue() - 1));
            }
        }
    }

    /** Forgets any sync marked running for the account, e.g. when it must sign in again. */
    public static void refreshAccount(Account account) {
        if (account == null) {
            return;
        }
        synchronized (inSync) {
            inSync.remove(new Integer(account.accountId));
        }
    }

    public static boolean isSyncing(Account account) {
        synchronized (inSync) {
            return account != null && inSync.containsKey(new Integer(account.accountId));
        }
    }

    /** True while the account syncs or has requests in the background. */
    public static boolean isBusy(Account account) {
        return account != null && (isSyncing(account) || account.isBusy());
    }

    /** True while any account syncs. */
    public static boolean isBusy() {
        synchronized (inSync) {
            return !inSync.isEmpty();
        }
    }

    /** True when the record stores have room for the data of one more account. */
    public static boolean hasFreeStorage() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(ACCOUNT_STORE + "free", true);
            return rs.getSizeAvailable() >= MIN_FREE_STORAGE;
        } catch (Exception e) {
            Log.warn("Free storage check failed", e);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    //}}}
    //{{{ recent contacts and resources

    public final Bundle getRecentContacts() {
        return entries;
    }

    /** Adds a contact to the recent contacts, dropping the oldest past MAX_RECENT. */
    public final void add(ContentExtractor contact) {
        synchronized (entries) {
            entries.addElement(contact);
            while (entries.size() > MAX_RECENT) {
                entries.removeElementAt(0);
            }
        }
    }

    public final void replace(ContentExtractor existing, ContentExtractor contact) {
        synchronized (entries) {
            int index = entries.indexOf(existing);
            if (index < 0) {
                add(contact);
            } else {
                entries.setElementAt(contact, index);
            }
        }
    }

    /** The connector resource (icon, image) received under this name, or null. */
    public final Resource getResource(String name) {
        return ResourceCache.get(name);
    }

    /** When the local copy of the resource was last modified, or null without one. */
    public final Date getLastModified(String name) {
        Resource r = getResource(name);
        return r == null ? null : r.lastModified;
    }

    //}}}
    //{{{ listeners

    public final void addListener(ResponseCallback listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }
    }

    public final void removeListener(ResponseCallback listener) {
        synchronized (listeners) {
            listeners.removeElement(listener);
        }
    }

    private void notifyListeners(Account account, int procedure) {
        Object[] copy;
        synchronized (listeners) {
            copy = new Object[listeners.size()];
            listeners.copyInto(copy);
        }
        for (int i = 0; i < copy.length; i++) {
            try {
                ((ResponseCallback) copy[i]).onResponse(account.accountId, null, procedure);
            } catch (Exception e) {
                Log.error("Account listener failed", e);
            }
        }
    }

    //}}}
}
