/*
 * Runs contact searches across the client's accounts and merges the hits into one name-sorted
 * result list. search first asks the onResults hook for local matches, then submits one remote
 * search per account and keeps each returned token in pendingTokens. handleNotification decodes a
 * remote reply, stores it on its task and finishes the task. onResult, the listener passed with
 * each search, merges the records into results and reports progress until no tokens remain.
 * getDisplayName gives the name used for sorting and for matching in addContact, and
 * contactFromRecord builds contacts in the slot layout it reads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ContactUtil implements CommandHandler, CallbackListener {
    /**
     * Merged search hits, kept sorted by lower-cased display name and capped at 25 entries by
     * insertSorted; search replaces it with a fresh list each time.
     */
    public Bundle results = new ArrayItemList();
    /**
     * Tokens of remote searches still outstanding; onResult drops one per callback and reports
     * completion once it is empty.
     */
    protected Vector pendingTokens = new Vector();
    /**
     * Static, so loadSettings does its work once per process, whatever account later calls pass.
     */
    private static boolean loaded = false;

    protected ContactUtil() {
    }

    void onSearchCompleted(Z7Result result) {
        Log.debug("Search Completed.");
    }

    public void onCancel() {
    }

    public ContentExtractor lookupContact(String key) {
        return null;
    }

    public Z7Result dispatchRequest(ContentExtractor contact) {
        Log.info(contact);
        return Z7Result.NONE;
    }

    public void onSearchError(String error) {
    }

    public void onResults(String searchTerm, Bundle results) {
    }

    public boolean acceptsContact(ContentExtractor contact) {
        return false;
    }

    /**
     * Adds the contacts in array order, so a later contact whose display name matches an earlier
     * one replaces it.
     */
    public static void addContacts(ContentExtractor[] contacts) {
        for (int i = 0; i < contacts.length; i++) {
            addContact(contacts[i]);
        }
    }

    /**
     * Matches by exact, case-sensitive display name; the loop stops at the first match, so only
     * that entry is replaced. With an empty store the loop never runs and the contact is appended.
     */
    public static void addContact(ContentExtractor contact) {
        boolean foundMatch = false;
        AccountList accountList = ClientCore.getStore();
        ContentExtractor existing = null;
        Enumeration elements = accountList.entries.elements();
        // Replace an entry with the same display name, otherwise append
        while (elements.hasMoreElements() && !foundMatch) {
            existing = (ContentExtractor) elements.nextElement();
            foundMatch = getDisplayName(contact).equals(getDisplayName(existing));
        }
        if (foundMatch) {
            accountList.replace(existing, contact);
        } else {
            accountList.add(contact);
        }
    }

    public final Z7Result handleRequest(Object data, PacketHeader commandRequest, short serviceType, short sequenceNumber, InputStream dataStream) {
        Log.info("Contact MGR received data");
        return null;
    }

    public final Z7Result handleResponse(Object data, PacketHeader commandRequest, short serviceType, short sequenceNumber, InputStream dataStream) {
        Log.info("Contact MGR received request");
        return null;
    }

    public final Z7Result handleNotification(Object data, PacketHeader commandRequest, short serviceType, short sequenceNumber, InputStream dataStream) {
        // The notification data is the token that identifies the search task.
        Task task = TaskScheduler.getInstance().findTask(data);
        Log.info(new StringBuffer().append("Contact MGR Core received response ").append(task).append(" token:").append(data).toString());
        Record record = null;
        Log.info(new StringBuffer().append("result ==").append((Object) null).toString());
        // Only service type 261 replies for a known task are accepted; anything else is rejected
        // before the stream is read.
        if (task == null || serviceType != (short) 261) {
            Log.fatal(new StringBuffer().append("Wrong or no content ").append(serviceType).toString());
            return Z7Result.INVALID;
        }
        // A task whose status is not 2 is treated as cancelled and its stream is left unread.
        if (task.getStatus() != 2) {
            Log.error("canceled");
            return Z7Result.CANCELLED;
        }
        try {
            record = (Record) ProtocolReader.read(dataStream);
        } catch (IOException ioe) {
            // A decode failure leaves record null; it is still stored and the task is still
            // finished, so onResult takes its null-response branch.
            Log.error("FAILED to decode contact search response, ", ioe);
        }
        Log.warn(new StringBuffer().append("Received Contact MGR response:").append(record).toString());
        // onResult reads the decoded reply back from key 10007 of the task.
        task.put(10007, record);
        TaskScheduler.finishTask(task, Z7Result.NONE);
        return Z7Result.NONE;
    }

    /**
     * Assumes results is already sorted and list is sorted the same way; targetIndex only moves
     * forward, so each entry is placed at or after the one before it. The icon index is stored in
     * key 8721 of each entry.
     */
    private void insertSorted(Bundle list, int index, boolean secured) {
        Log.info("appendSorted()");
        if (list == null) {
            return;
        }
        ContentExtractor contact = null;
        Integer iconIndex = new Integer(index);
        int sourceIndex = 0;
        int count = list.size();
        int targetIndex = 0;
        // Merge the entries into the name-sorted results, at most 25 in total
        while (sourceIndex < count && this.results.size() < 25) {
            if (contact == null) {
                contact = new ContentExtractor((Record) list.get(sourceIndex));
            }
            contact.put(8721, iconIndex);
            // Past the end of results, the remaining entries are appended in list order.
            if (targetIndex == this.results.size()) {
                this.results.addUnique(contact);
                sourceIndex++;
                contact = null;
            } else {
                String target = getDisplayName((ContentExtractor) this.results.get(targetIndex)).toLowerCase();
                String source = getDisplayName(contact).toLowerCase();
                if (target.compareTo(source) >= 0) {
                    this.results.insert(targetIndex, contact);
                    sourceIndex++;
                    contact = null;
                }
            }
            targetIndex++;
        }
    }

    /**
     * Falls back through four slots and returns the first non-blank value: slot 0 item 1; the slot
     * 1 record built as string 1, a space, then string 0 (for example "Ann" and "Lee" give "Ann
     * Lee", and an empty string 1 gives just "Lee"); slot 3 item 1, trimmed; then slot 5 item 1 as
     * stored. With none of these it returns "".
     */
    public static String getDisplayName(ContentExtractor contact) {
        Bundle bundle = (Bundle) contact.get(0);
        if (bundle != null && bundle.size() > 1 && bundle.get(1) != null && ((String) bundle.get(1)).trim().length() > 0) {
            return (String) bundle.get(1);
        }
        bundle = (Bundle) contact.get(1);
        Record record = null;
        if (bundle != null && bundle.size() > 1) {
            record = (Record) bundle.get(1);
        }
        if (record != null) {
            String nameImportant = new StringBuffer().append(record.getString(1, "").trim()).append(record.getString(1, "").trim().length() > 0 ? " " : "").append(record.getString(0, "").trim()).toString();
            if (nameImportant.trim().length() > 0) {
                return nameImportant;
            }
        }
        bundle = (Bundle) contact.get(3);
        if (bundle != null && bundle.size() > 1 && bundle.get(1) != null && ((String) bundle.get(1)).trim().length() > 0) {
            return ((String) bundle.get(1)).trim();
        }
        bundle = (Bundle) contact.get(5);
        if (bundle != null && bundle.size() > 1) {
            return (String) bundle.get(1);
        }
        return "";
    }

    /**
     * An account with status 4 stops the whole search before any results are cleared; only the
     * first such account is reported.
     */
    public final void search(String searchTerm) {
        Bundle accounts = ClientCore.getStore().getAccounts();
        int numOfAccounts = accounts.size();
        for (int i = 0; i < numOfAccounts; i++) {
            Account account = (Account) accounts.get(i);
            if (account.accountStatus == 4) {
                if ("msn".equals(account.locale)) {
                    account.syncing = true;
                    account.connected = true;
                }
                UiController.forwardFlags(new int[]{256, 128});
                UiController.notifyCancelled(account);
                return;
            }
        }
        this.results = new ArrayItemList();
        // Starts empty and is filled only by an onResults override, giving local matches that are
        // merged before any remote search is sent.
        Bundle results = new ArrayItemList();
        onResults(searchTerm, results);
        int iconIndex = StringTable.getIconId("contacts.png");
        insertSorted(results, iconIndex, true);
        // Local hits are reported at once as IN_PROGRESS; remote replies arrive later through
        // onResult.
        if (this.results.size() != 0) {
            onSearchCompleted(Z7Result.IN_PROGRESS);
        }
        this.pendingTokens = new Vector();
        // One remote search per account, including accounts whose search may fail; each token is
        // later matched in onResult.
        for (int i = 0; i < numOfAccounts; i++) {
            Account account = (Account) accounts.get(i);
            this.pendingTokens.addElement(new Integer(TaskScheduler.submitContactSearch(account, searchTerm, this)));
        }
    }

    /**
     * Lays the contact out in the slots getDisplayName reads, so that method returns the display
     * name from slot 0. An empty or null display name falls back to the address.
     */
    public static ContentExtractor contactFromRecord(MailAddress record) {
        ContentExtractor contact = new ContentExtractor();
        String displayName = record.getDisplayName();
        if (displayName == null || displayName.length() == 0) {
            displayName = record.getAddress();
        }
        Bundle array = new ArrayItemList();
        array.addUnique(new Record());
        array.addUnique(displayName);
        contact.put(0, array);
        Bundle names = new ArrayItemList();
        names.addUnique(new Record());
        Record nameInfo = new Record();
        nameInfo.put(1, displayName);
        names.addUnique(nameInfo);
        contact.put(1, names);
        contact.put(4, new ArrayItemList(2));
        String address = record.getAddress();
        Bundle emails = new ArrayItemList(2);
        // Item 0 is left null so the address sits at item 1, where getDisplayName reads slot 5.
        emails.addUnique(null);
        emails.addUnique(address);
        contact.put(5, emails);
        return contact;
    }

    /**
     * Drains the tokens oldest first; removeElement on the first element removes that same entry,
     * so the loop always ends.
     */
    public final void cancelPendingTasks() {
        while (!this.pendingTokens.isEmpty()) {
            int token = ((Integer) this.pendingTokens.firstElement()).intValue();
            this.pendingTokens.removeElement(this.pendingTokens.firstElement());
            Log.debug(new StringBuffer().append("cancelling SDTask w/token").append(token).toString());
            TaskScheduler.getTask(token);
        }
    }

    public final void loadSettings(Account account) {
        if (!loaded) {
            Long lastSyncTs = (Long) ClientCore.getInstance().getSetting(11);
            long lastUpdated = lastSyncTs == null ? 0 : lastSyncTs.longValue();
            // The base version gives an empty enumerator, so nothing is applied unless a subclass
            // returns contacts; loaded is still set.
            Enumerator contacts = newContactArray();
            if (!contacts.isEmpty()) {
                boolean trackNewContacts = ((Boolean) account.getServiceContent((short) 258).getValue(0, 4)).booleanValue();
                // Contacts are applied only when service 258 is in state 1 and the flag read at
                // (0, 4) is off; setting 11 then records the time of that apply.
                if (account.getServiceState((short) 258) == 1 && !trackNewContacts) {
                    ((ContactStore) account.getDataStore().getDataStore(258)).apply(contacts, trackNewContacts);
                    ClientCore.getInstance().setSetting(11, new Long(System.currentTimeMillis()));
                }
            }
            loaded = true;
        }
    }

    public Enumerator newContactArray() {
        return new ArrayItemList().enumerate();
    }

    public final void onResult(Task task, Z7Result result) {
        Log.info(new StringBuffer().append("Contact manager received response + ").append(task.get(10007)).toString());
        // Any result other than NONE skips merging and goes straight to the token bookkeeping.
        if (result.equals(Z7Result.NONE)) {
            Record response = (Record) task.get(10007);
            // Key 1056971 marks an error reply; without it, the records under 1056968 are merged
            // with the account's icon, or the "contacts.png" icon when the task carries no
            // account.
            if (response != null && response.get(1056971) == null) {
                Log.info(new StringBuffer().append("ContactManager.responseReceived Result:").append(response).toString());
                Bundle rgRecs = (Bundle) response.get(1056968);
                if (rgRecs != null && rgRecs.size() != 0) {
                    Account account = (Account) task.get(1);
                    int iconIndex = StringTable.getIconId(account == null ? "contacts.png" : account.locale);
                    insertSorted(rgRecs, iconIndex, true);
                }
            } else {
                if (response != null) {
                    ServiceException liveException = response.getSequence(1056971);
                    Log.fatal(new StringBuffer().append("Contact search Got error: ").append(liveException).toString());
                    if (liveException != null) {
                        Account account = (Account) task.get(1);
                        // For accounts with the checked locale the failure is shown as a
                        // cancellation; for any other account the user gets a message naming it.
                        if ("msn".equals(account.locale)) {
                            account.syncing = true;
                            account.connected = true;
                            UiController.forwardFlags(new int[]{256, 128});
                            UiController.notifyCancelled(account);
                        } else {
                            UiController.log(4096, MessageFormatter.formatTemplate("Remote contact search is not currently available for account {0}", new String[]{account.accountName}));
                        }
                    }
                } else {
                    Log.fatal("Contact search Got error: response is null");
                }
                Log.info("ContactManager Z7_E_FAIL");
            }
        }
        // Removes the task's own token, or the oldest token if that one isn't found, so every
        // callback lowers the pending count by one and the final status still arrives.
        if (!(this.pendingTokens.removeElement(task.getData()) || this.pendingTokens.isEmpty())) {
            this.pendingTokens.removeElementAt(0);
        }
        Z7Result status = Z7Result.IN_PROGRESS;
        if (this.pendingTokens.isEmpty()) {
            status = Z7Result.NONE;
        }
        onSearchCompleted(status);
    }

    /**
     * Computes num = num * 65599 + byte over the serialized bytes (the shifts add up to that),
     * starting at 5381 and wrapping on overflow; bytes are signed. Example: a single byte 1 gives
     * 5381 * 65599 + 1 = 352988220. If serialization throws, the value is whatever was reached,
     * 5381 if nothing was hashed.
     */
    public static long hashContact(ContentExtractor contact) {
        long num = 5381;
        try {
            byte[] buf = ObjectSerializer.serialize(contact);
            // sdbm-style hash over the serialized contact
            for (int i = 0; i < buf.length; i++) {
                num = buf[i] + (num << 6) + (num << 16) - num;
            }
        } catch (Exception e) {
            Log.fatal(new StringBuffer().append("While hashing contact ").append(contact).append(":").append(e).toString());
        }
        Log.info(new StringBuffer().append(contact).append("  ...hash: ").append(num).toString());
        return num;
    }

    /**
     * Keeps digits, '#', '*' and '+', dropping spaces, dashes, brackets and letters: "+1 (555)
     * 010-0000" becomes "+15550100000". Character.isDigit also accepts non-ASCII digits, and a
     * null input throws NullPointerException.
     */
    public static String digitsOnly(String input) {
        char[] number = input.toCharArray();
        int len = number.length;
        StringBuffer rawPhone = new StringBuffer();
        for (int i = 0; i < len; i++) {
            char ch = number[i];
            if (Character.isDigit(ch) || ch == '#' || ch == '*' || ch == '+') {
                rawPhone.append(ch);
            }
        }
        return rawPhone.toString();
    }
}
