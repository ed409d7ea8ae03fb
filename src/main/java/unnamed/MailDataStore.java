/*
 * Keeps a per-account mail cache in record groups reached through Codec: group 1 holds folder
 * records, group 2 headers and group 3 message bodies. Folders live in memory in `folders`, keyed
 * by folder number and rebuilt in sorted order on every load, so both key and position lookups are
 * used. Sync callbacks and local actions go through saveMail, saveHeader and deleteMailLocal,
 * which keep each folder's entry list, its unread count (`attempts`), the account's pair list and
 * the sync map items in step. markDeliveryPending must run first, because it sets currentAccount
 * and fills `folders`, which nearly every other method dereferences. Outgoing mail enters folder 2
 * through saveNewMail, and delivery results then move it to folder 5 or back to folder 4.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Works under content type 256, the same value used here to tag MailIdentifier objects and to look
 * up the account's service content and entries. markDeliveryPending registers the store with
 * AttachmentUploader, so onResult receives upload results.
 */
public final class MailDataStore extends SyncDataStore implements
        StatusCallback {
    /**
     * Folder objects keyed by folder number (the Folder `kind`), in the order sortFolders
     * produced. The key is what get and containsKey take; the position is what valueAt, keyAt,
     * headerAt and findFolderIndex work with. getFolders replaces the reference rather than
     * editing it.
     */
    public Record folders;

    /**
     * Null until markDeliveryPending assigns it from account.getFolder(); every store call keys on
     * its accountId.
     */
    private Account currentAccount;

    /**
     * Start position of the last window fillHeaderWindow returned. A single value is shared by all
     * folders, so reuse is computed against whichever folder was shown last.
     */
    private int windowStart;

    /**
     * -1 means no retry is in progress. notifyResult raises it on each group-5 nack until it
     * reaches MAX_RETRIES and then resets it to -1. With MAX_RETRIES at 5, six nacks in a row
     * return silently (-1 up to 5) and the seventh reports the error.
     */
    private int retryCount = -1;

    /**
     * Upper bound for retryCount in notifyResult.
     */
    private static int MAX_RETRIES = 5;

    /**
     * Hands the sync map and the value 256 to the base store.
     */
    MailDataStore(SyncMapDataStore syncMap) {
        super(syncMap, 256);
    }

    /**
     * Runs its body only while deliveryPending is false, and finishClear sets it back to false. On
     * an account with no folder records it seeds four folders, numbered 1, 2, 5 and 4, with names
     * taken from the string table in the account's locale. These are the numbers the rest of the
     * class treats as inbox, outbox, sent and drafts.
     */
    final void markDeliveryPending() {
        if (!deliveryPending) {
            currentAccount = account.getFolder();
            // An empty folder group means this account has never been set up, so the defaults are
            // written before loading.
            if (Codec.openGroupStore(1, currentAccount.accountId).isEmpty()) {
                Log.info("Initializing Folder store");
                // addFolder puts each new folder into `folders`, so a Record must exist before the
                // first call.
                folders = new Record();
                Folder folder = new Folder(-1, (short) 1, (short) 0);
                folder.setName(StringTable.getStringOrDefault(
                        "folder.inbox", currentAccount.locale, "Inbox"));
                // Of the four defaults, only the first one (number 1) is flagged as a system
                // folder.
                folder.system = true;
                addFolder(folder, false, (short) 0);

                folder = new Folder(-1, (short) 2, (short) 0);
                folder.setName(StringTable.getStringOrDefault(
                                "folder.outbox", currentAccount.locale,
                                "Outbox"));
                addFolder(folder, false, (short) 0);

                folder = new Folder(-1, (short) 5, (short) 0);
                folder.setName(StringTable.getStringOrDefault(
                                "folder.sent", currentAccount.locale,
                                "Sent"));
                addFolder(folder, false, (short) 0);

                folder = new Folder(-1, (short) 4, (short) 0);
                folder
                        .setName(StringTable.getStringOrDefault(
                                "folder.drafts", currentAccount.locale,
                                "Drafts"));
                addFolder(folder, false, (short) 0);
            }

            // Reloads from the store so each folder carries the record id it was read from, and
            // the map comes back sorted.
            folders = this.getFolders(true);
            Log.info("Folders created");

            // createStores only repeats the folder reload; see there.
            createStores();
            Log.info(currentAccount.displayName + " cache init done");
            // The flag is set only after setup succeeds. A throw before this point leaves it
            // false, so the next call runs the whole setup again.
            deliveryPending = true;
            // Registers for attachment upload results, which are handled in onResult.
            AttachmentUploader.addListener(this);
        }
    }

    /**
     * Despite the log text, all it does is reload `folders` from group 1 through getFolders(true).
     * fetchAll calls it after wiping the folder lists.
     */
    private synchronized void createStores() {
        Log.info("creating header and message recordstores");
        folders = getFolders(true);
    }

    /**
     * Reads every record id in group 1, deserializes each record into a Folder and stores it under
     * its number. A record that fails to read or deserialize is logged and skipped. Whether or not
     * it loaded anything, the result is passed through sortFolders. Folders already in memory stay
     * in the map unless a stored folder with the same number replaces them.
     */
    public synchronized Record getFolders(boolean refresh) {
        if (this.folders == null)
            folders = new Record();
        if (folders.isEmpty() || refresh) {
            // Uses currentAccount, so markDeliveryPending must already have assigned it.
            int[] foldersIds = Codec.openGroupStore(1,
                    currentAccount.accountId).getIds();

            for (int i = 0; i < foldersIds.length; i++) {
                try {
                    byte[] data = Codec.openGroupStore(1,
                            currentAccount.accountId).getBytes(foldersIds[i]);
                    Folder f = (Folder) ObjectSerializer.deserialize(data);
                    // The record id is set after reading, so that saveFolder writes back to the
                    // same record.
                    f.recordId = foldersIds[i];
                    // When two stored folders share a number, the one read later overwrites the
                    // earlier one.
                    this.folders.put(f.kind, f);
                    Log.info("Folder got:" + f.getName());
                } catch (Exception ex) {
                    Log.error("[MailDataStore.getFolders]", ex);
                }
            }
        }
        // sortFolders empties the Record it is given, so the field must be reassigned to the
        // sorted copy.
        this.folders = sortFolders(folders);
        return folders;
    }

    /**
     * Builds a new order by repeatedly taking one folder out of `original` and inserting it into a
     * Vector. The folder taken is the first one whose parent is 0 or already moved out; if every
     * folder left is still waiting on its parent, the last one scanned is taken. Each pass removes
     * one folder, so the loop ends with `original` empty. Worked example: folders 1, 2, 4, 5 with
     * parent 0 come out as 1, 2, 4, 5.
     */
    private static Record sortFolders(Record original) {
        Record result = new Record();
        Vector sortedTempFolders = new Vector();

        while (!original.isEmpty()) {
            boolean added = false;
            Folder f = (Folder) original.valueAt(0);
            // If i reaches the map size, the scan stops on the last folder even when its parent is
            // still pending. This is what guarantees that the outer loop makes progress on every
            // pass.
            int i = 1;
            // skip folders whose parent is still waiting to be sorted
            while (f.parentId != 0 && original.containsKey(f.parentId)
                    && i < original.size()) {
                f = (Folder) original.valueAt(i);
                i++;
            }

            for (int j = 0; j < sortedTempFolders.size(); j++) {
                Folder temp = (Folder) sortedTempFolders.elementAt(j);
                // The folder goes before the first sorted entry with a larger number, or before
                // the first entry whose number exceeds the folder's parent. Example: with sorted
                // order [1, 2, 5], a folder 7 whose parent is 2 fails the test at entries 1 and 2,
                // then passes at 5 (2 < 5), giving [1, 2, 7, 5].
                if (temp.kind > f.kind
                        || (f.parentId != 0 && f.parentId < temp.kind)) {
                    sortedTempFolders.insertElementAt(f, j);
                    original.remove(f.kind);
                    added = true;
                    break;
                }
            }
            // Nothing later in the order matched, so the folder is appended at the end.
            if (!added) {
                sortedTempFolders.addElement(f);
                original.remove(f.kind);
            }
        }
        // The Vector order is copied into the result by putting each folder under its number.
        for (int i = 0; i < sortedTempFolders.size(); i++) {
            Folder temp = (Folder) sortedTempFolders.elementAt(i);
            result.put(temp.kind, temp);
        }

        return result;
    }

    /**
     * Saves a new folder under the next free id in group 1, adds it to `folders` and creates a
     * sync map item for it, then notifies listeners with code 0. The argument must be a Folder,
     * since it is cast to one.
     */
    private synchronized void addFolder(GroupWrapper folder, boolean autoCreate,
            short parentId) {
        Log.info("ADDING FOLDER " + folder.getName());
        int id = Codec.nextId(1, currentAccount.accountId);
        Log.info("NEXT ID FOR FOLDER:" + id);
        Folder mailFolder = (Folder) folder;
        mailFolder.recordId = id;
        // Cleared before the save, so the stored copy is not marked dirty.
        mailFolder.dirty = false;
        // Stays -1 when the save throws. The folder still enters the map, and the map item is
        // built with -1.
        int newId = -1;
        try {
            newId = Codec.save(1, currentAccount.accountId,
                    id, mailFolder);
        } catch (Exception ex) {
            Log.error("Not able to save folder " + folder, ex);
        }
        this.folders.put(mailFolder.kind, mailFolder);
        Log.info("FolderAdded creating sync item for that");
        SyncRecord sr = new SyncRecord(folder);
        // The map item pairs the folder number with the saved record id, wrapped in a ByteValue,
        // and takes its data type from a SyncRecord built on the folder.
        ChangeRecord mapItem = new ChangeRecord(0,
                mailFolder.kind, new ByteValue(newId), null, sr.getDataType());
        saveSyncMapItem(mapItem);
        notifyListeners(mapItem, 0);
    }

    /**
     * Writes the folder back over its own record in group 1. Exceptions are only printed, so
     * callers that change ids or unread counts get no signal when the write fails.
     */
    public synchronized void saveFolder(Folder folder) {
        try {
            Codec.save(1, currentAccount.accountId,
                    folder.recordId, folder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used only in log text. A number not in the map gives a placeholder, e.g. folderName(9) with
     * no folder 9 returns "Error-9".
     */
    private String folderName(int folderId) {
        if (!folders.containsKey(folderId))
            return "Error-" + folderId;
        return ((Folder) folders.get(folderId)).getName();
    }

    /**
     * Looks the folder up by position in the sorted order, not by its number.
     */
    public Folder getFolder(int folderIndex) {
        return (Folder) folders.valueAt(folderIndex);
    }

    /**
     * Converts a position in the sorted order into that folder's number. With order 1, 2, 4, 5,
     * position 2 gives 4.
     */
    public short getFolderIndex(int folderIndex) {
        return (short) this.folders.keyAt(folderIndex);

    }

    /**
     * The reverse lookup: from a folder number to its position. With order 1, 2, 4, 5, the number
     * 5 gives 3. A number not in the map is logged and gives -1.
     */
    public short findFolderIndex(int folderId) {
        for (short i = 0; i < folders.size(); i++) {
            if (folders.keyAt(i) == folderId) {
                return i;
            }
        }
        Log.error("Invalid folderId:" + folderId);
        return -1;
    }

    /**
     * The folderId argument is treated as a position: getFolderIndex turns it into the folder
     * number, which fillHeaderWindow then passes to get.
     */
    public final MailHeader[] getHeaderWindow(MailHeader[] window, int start,
            int folderId, boolean refresh) {
        return fillHeaderWindow(window, start, getFolderIndex(folderId),
                refresh);
    }

    /**
     * Retrieves a window of headers starting at the given position, reusing
     * the headers of the previous window where possible.
     */
    public final MailHeader[] fillHeaderWindow(MailHeader[] window, int start,
            int folderIndex, boolean refresh) {
        // get takes the folder number here, so folderIndex must be a key.
        Folder folder = (Folder) folders.get(folderIndex);
        // Same length as the caller's window. Reused headers are copied in first, and the slots
        // still null are loaded from the store below.
        MailHeader[] newWindow = new MailHeader[window.length];
        // Each call gives the account a new, empty pair Vector.
        currentAccount.pairs = new Vector();
        // With refresh set, nothing is reused and every slot is loaded again.
        if (!refresh) {
            // Moving the window forward by n reuses the last length-n headers; for a window of 10
            // moving from 0 to 3, old slots 3..9 land in new slots 0..6 and slots 7..9 are
            // reloaded. A jump of the window length or more reuses nothing, so every slot is
            // reloaded.
            if (windowStart < start) {
                if (start - windowStart < newWindow.length)
                    System.arraycopy(window, start - windowStart, newWindow, 0,
                            newWindow.length - (start - windowStart));
            } else if (windowStart > start) {
                // Moving back by n shifts old slots 0..len-n-1 to new slots n..len-1. In a window
                // of 10, moving from 5 to 2 puts old 0..6 in new 3..9 and loads new 0..2. A jump
                // of the window length or more reuses nothing.
                if (windowStart - start < newWindow.length)
                    System
                            .arraycopy(window, 0, newWindow,
                                    windowStart - start, newWindow.length
                                            - (windowStart - start));
            } else {
                // For the same start, the caller's own array is returned untouched, unless its
                // first slot is empty; in that case the whole window is loaded.
                if (window[0] != null)
                    return window;
            }
        }

        // Each deleted header moves the folder position i forward without filling a slot, so the
        // same slot waits for the next live header. Example, window of 3 at start 0 with the
        // header at position 1 deleted: slot 0 gets position 0, slot 1 gets position 2 and slot 2
        // gets position 3.
        int deletedCount = 0;
        for (int i = 0; i - deletedCount < newWindow.length; i++) {
            if (newWindow[i - deletedCount] == null) {
                // getIdAt returning -1 leaves the slot null, for example past the end of the
                // folder, and the loop moves on to the next position.
                int headerId = folder.getIdAt(i + start);
                if (headerId != -1) {
                    MailHeader current = loadHeader(headerId);
                    if (!current.deleted) {
                        newWindow[i - deletedCount] = current;
                    } else {
                        deletedCount++;
                    }
                }
            }
        }
        // Stored so the next call can work out how far the window moved.
        windowStart = start;
        return newWindow;
    }

    /**
     * Loads a body from group 3 by its record id. folderId only appears in log text. Any failure
     * is logged and gives null.
     */
    public final MailMessage getMessage(int messageRecordId, int folderId) {
        MailMessage m = null;

        Log.info("MDS Getting mail from folder " + folderId + " with id "
                + messageRecordId);
        try {
            m = (MailMessage) Codec.load(3,
                    currentAccount.accountId, messageRecordId);
        } catch (Exception e) {
            Log.error("Couldn't get mail from records localId="
                    + messageRecordId + " folderId=" + folderId, e);
        }
        return m;
    }

    /**
     * Updates the sync map item first, except for headers in folder 4, then saves the body. If the
     * body save fails it returns false before the header is touched; the map item has already
     * changed by then. On success, updateHeader may push an unread change to the sync map.
     */
    public final synchronized boolean updateMessage(ChangeRecord mapItem,
            MailHeader h, MailMessage m) {
        if (h.type != 4) {
            updateMapItem(mapItem);
        }
        if (!saveMessageBody(h, m)) {
            return false;
        }

        updateHeader(h, false);
        return true;
    }

    /**
     * h.index is the body's record id in group 3, the same value getMessage is called with. A
     * failed write is logged and returns false.
     */
    public final synchronized boolean saveMessageBody(MailHeader h, MailMessage m) {
        boolean res = true;
        try {
            Codec.save(3, currentAccount.accountId,
                    h.index, m);
        } catch (Exception e) {
            Log.error("Couldn't set header data to headerstore", e);
            res = false;
        }
        return res;
    }

    /**
     * Stamps the message with the current time and with the account's server name as sender, then
     * stores it. Headers of type 2 go through newItem and createMailItem, and a successful create
     * is reported to the account with persistItemAdded. Other types go straight to saveMail. Any
     * exception, or a failed save, gives false.
     */
    public final synchronized boolean saveNewMail(MailHeader header,
            MailMessage message) {

        boolean result = true;
        message.setDeliveryTime(new Date(System.currentTimeMillis()));
        message.setSender(new MailAddress(1, currentAccount.serverName, "", 1));
        if (header.type == 2) {
            try {
                ByteValue[] folderIds = new ByteValue[1];
                // newItem only wraps the number 2 in a ByteValue, so createMailItem receives the
                // outbox as its folder.
                if (Z7Result.isSuccess(newItem(2, folderIds))) {
                    MailIdentifier[] mailIds = new MailIdentifier[1];
                    ChangeKey[] newKeys = new ChangeKey[1];
                    // The header goes through as optHeader, so saveMail copies its rowId, priority
                    // and sourceType onto the stored header.
                    if (Z7Result.isSuccess(createMailItem(folderIds[0], message,
                            mailIds, newKeys, header))) {
                        account.persistItemAdded(folderIds[0], mailIds[0],
                                newKeys[0], false);
                    } else {
                        result = false;
                    }
                }

            } catch (Exception e) {
                result = false;
                Log.error("[MailDataStore.saveNewMail]", e);
            }

        } else {
            // saveMail returns the new header id, or -1 when nothing was stored.
            int messageId = saveMail(message, header);
            if (messageId == -1) {
                result = false;
                Log.fatal("[MailDataStore.saveNewMail]");
            }
        }

        return result;
    }

    /**
     * Needs the message's parent folder id key to name a folder in the map. A missing folder makes
     * isFull throw, and createMailItem catches that and reports FAILED. When the folder is full, a
     * stale message is refused with false; otherwise the entry returned by getLastId is deleted to
     * free a slot.
     */
    private boolean makeRoomFor(MailMessage m) {
        int folderId = m.getInt(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, -1);
        Folder folder = (Folder) folders.get(folderId);
        if (folder.isFull()) {
            if (folder.isStale(m.getDeliveryTime().getTime()))
                return false;
            int index = folder.getLastId();
            try {
                Log.debug("[ADC] Making room for newer message (" + folder.kind
                        + "," + index + ")");
                // purgeSyncMap is true, so the evicted message's sync map item is removed as well.
                deleteMailLocal(folder.kind, index, true);
            } catch (Exception e) {
                e.printStackTrace();
                Log.fatal("[ADC] Error deleting local mail(" + folder.kind + ","
                        + index + "):" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the body, builds a header for it, saves the header through saveHeader and then
     * notifies listeners. It returns the header id, or -1 on failure. A header that saveHeader
     * refuses causes the body to be deleted again, so no body without a header is left in group 3.
     */
    public synchronized int saveMail(MailMessage message, MailHeader header1) {
        int bodyId;

        SyncRecord sr = new SyncRecord(message);
        // Used only for log text in this method.
        short parentFolderId = (short) sr.getParentFolderId();

        Log.debug("[SDMAIL] Saving mail to folder " + folderName(parentFolderId));

        MailHeader header = null;
        try {
            // on failure, purge deleted mail and try once more
            try {
                // The id the store returns becomes bodyId, which the header keeps.
                bodyId = Codec.save(3,
                        currentAccount.accountId, -1, message);
            } catch (Exception ioe) {
                // purgeDeleted prunes old mail and clears folder 5 to free space before the one
                // retry.
                purgeDeleted();
                try {
                    bodyId = Codec.save(3,
                            currentAccount.accountId, -1, message);
                } catch (Exception ioe2) {
                    Log.info("[ADC] Message not saved to folder:"
                            + folderName(parentFolderId) + " store:Message id:"
                            + -1);
                    // Both attempts failed, so nothing was stored and -1 goes back to the caller.
                    return -1;
                }
            }

            if (Log.isVerbose())
                Log.info("[ADC] Message saved to folder:"
                        + folderName(parentFolderId) + " store: Message id:"
                        + bodyId);

            // index updated new message so that it can be retrieved later
            header = new MailHeader(message, bodyId, -1);

            // buildMail sets action 3 whenever its header has a replyId, so such messages are
            // stored with the forwarded mark.
            int originalAction = message.getOriginalAction();
            if ((originalAction == 1)
                    || (originalAction == 2)) {
                // mark replied
                header.synced = true;
            } else if (originalAction == 3) {
                // mark forwarded
                header.forwarded = true;
            }

            // A freshly stored header always starts as not deleted.
            header.deleted = false;

            // header1 may be null; moveToFolder passes null, for example.
            if (header1 != null) {
                // set fields that were provided
                header.rowId = header1.rowId;
                header.priority = header1.priority;
                header.sourceType = header1.sourceType;
            }
            // ITEM_TOO_OLD or FAILED from saveHeader rolls the body back so the two groups stay
            // paired.
            if (Z7Result.isFlagged(saveHeader(header))) {
                Log.error("Couldn't save header, message body deleted as well");
                Codec.delete(3, currentAccount.accountId,
                        bodyId);
                return -1;
            }
        } catch (Exception e) {
            Log.error("Couldn't save mail data to headerstore", e);
            return -1;
        }

        // An unread header of type 1 marks the account dirty and raises a detailed notice; in that
        // case the account listener gets a null header. Every other header is passed to the
        // listener.
        if (header.type == 1 && header.unread) {
            currentAccount.dirty = true;
            // notice it's a new item in the inbox
            UiController.notifyDetailed(currentAccount, header, message);
            notifyAccountListener(currentAccount, null);
        } else {
            notifyAccountListener(currentAccount, header);
        }
        // header.id was assigned by saveHeader from the header group's next free id.
        return header.id;
    }

    /**
     * Saves a header and updates the folder's unread count and entries.
     */
    private synchronized Z7Result saveHeader(MailHeader header) {
        // The unread count goes up only once the header is saved, so a refused message leaves
        // it as it was.
        Folder folder = (Folder) folders.get(header.type);

        Log.debug("[SDMAIL] Saving Header...");
        // The limit is service content entry (0, 18) of content 256. When it is null,
        // folder.isFull() decides instead. Example: a limit of 50 with 50 ids already in the
        // folder evicts one entry first.
        Integer folderSize = (Integer) currentAccount.getServiceContent((short) 256).getEntry(0, 18);
        Log.warn("Folder max size: " + folderSize);
        // if the folder is full, ditch the oldest item
        boolean makingRoom = folderSize != null ? (folder.ids.size() >= folderSize
                .intValue()) : folder.isFull();
        if (makingRoom) {
            // A header too old for a full folder is refused before anything is written or evicted.
            if (folder.isStale(header.timestamp.getTime()))
                return Z7Result.ITEM_TOO_OLD;
            // The entry returned by getLastId is evicted. If the eviction throws, it is logged and
            // the save still goes ahead.
            int index = folder.getLastId();
            try {
                Log.info("[ADC] Making room for newer message (" + folder.kind
                        + "," + index + ")");
                deleteMailLocal(folder.kind, index, true);
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.fatal("Error deleting local mail(" + folder.kind + ","
                        + index + "):" + e1.getMessage());
            }
        }
        try {
            // The next free id in the header group becomes both the header's id and its record
            // key.
            header.id = Codec.nextId(2, baseOffset);
            Log.info("HEADER_STORE NEXT_ID " + header.id);
            // A -1 from the store stops the save before the folder is changed.
            if (Codec.save(2, baseOffset, header.id, header) == -1) {
                return Z7Result.FAILED;
            }
            if (header.unread) {
                // `attempts` acts as the folder's unread count. deleteMailLocal lowers it for
                // unread mail, and markRead and updateEntry adjust it too.
                folder.incrementAttempts();
            }
            // A failed save or folder update is printed and reported as FAILED.
            folder.addEntry(header.timestamp.getTime(), header.id, false);
            // Only unread inbox headers are added to the account's pair list.
            if (header.type == 1) {
                if (header.unread) {
                    currentAccount.addPair(header.type, header.id);
                }
            }
            // saveFolder catches its own exceptions, so a failed folder write does not reach the
            // catch below.
            saveFolder(folder);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Z7Result.FAILED;
        }

        return Z7Result.NONE;
    }

    /**
     * Copies the message into targetFolder as a new body and header, then deletes the original
     * locally together with its sync map item. Moving to the same folder is a no-op that returns
     * true.
     */
    public synchronized boolean moveToFolder(MailHeader h, short targetFolder) {
        if (targetFolder == h.type) {
            // skip move
            return true;
        }

        h.sourceType = 6;
        MailMessage m = getMessage(h.index, h.type);

        SyncRecord sr = new SyncRecord(m);
        sr.setParentFolderId(targetFolder);
        m.applyFlags(sr);
        // If the copy fails, false is returned and the original stays where it was.
        if (saveMail(m, null) == -1) {
            // saving error. message not saved correctly.
            return false;
        }

        Log.info("FLAGS NULL? "
                + (m.getAttachments() == null) + " mapsize:"
                + m.size());
        m.applyFlags(sr);
        try {
            // The original is removed only after the copy is stored. A failed delete is printed,
            // and the move still reports true.
            deleteMailLocal(h.type, h.id, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Only owners tagged 256 are looked up, by their getIntId2 value as header id; any other owner
     * gives null. The owner must be a MailIdentifier, since it is cast.
     */
    public MailHeader findHeader(ChangeRecord item) {
        MailHeader header = null;
        if (item != null) {
            MailIdentifier id = (MailIdentifier) item.getOwner();
            if (id.type == 256) {
                header = loadHeader(id.getIntId2());
            }
        } else {
            Log.error("Attempted to retrieve header with null sync map item");
        }
        return header;
    }

    /**
     * Both arguments are positions: the folder's place in the sorted order and the entry's place
     * within that folder.
     */
    private MailHeader headerAt(int index, int folderIndex) {
        Folder folder = (Folder) folders.valueAt(folderIndex);
        int hId = folder.getIdAt(index);
        return loadHeader(hId);
    }

    /**
     * Reads a header from group 2. Any failure gives null.
     */
    public MailHeader loadHeader(int hId) {
        try {
            return (MailHeader) Codec.load(2,
                    currentAccount.accountId, hId);
        } catch (Exception e) {
            // header not available
            return null;
        }
    }

    /**
     * Each element must be an Integer header id. An id that no longer loads reaches deleteMail as
     * null, and deleteMail's catch logs the resulting exception.
     */
    public void deleteBatch(Vector headerIds) {
        Enumeration elements = headerIds.elements();
        while (elements.hasMoreElements()) {
            deleteMail(loadHeader(((Integer) elements.nextElement())
                    .intValue()));
        }
    }

    /**
     * When the message has a sync map item, the header is marked deleted and saved first. For type
     * 2, the pending attachment upload is cancelled using the item state read from the sync map.
     * The local delete then drops the map item only if account.persistItemDeleted returns true.
     * Without a map item, the mail is deleted locally and any map item is purged. Exceptions are
     * logged.
     */
    public synchronized void deleteMail(MailHeader h) {
        try {
            MailIdentifier mailId = h.toSearchKey();
            // check if sync item exists for this message
            ChangeRecord mapItem[] = new ChangeRecord[1];
            if (Z7Result.isSuccess(getMapItemByNativeId(mailId, mapItem))) {
                h.deleted = true;
                persistHeader(h);
                if (h.type == 2) {
                    int[] itemstate = new int[1];
                    // getItemState fills itemstate[0], which cancelUpload takes as its last
                    // argument.
                    getData().getServiceEntry(256).getSyncMap().getItemState(
                            h.toSearchKey(), itemstate);

                    AttachmentUploader.cancelUpload(this.baseOffset, 256,
                            itemstate[0]);
                }
                deleteMailLocal(h.type, h.id,
                        account.persistItemDeleted(mapItem[0]));
                // deleteMailLocal has already notified the account listener, so on this path it is
                // told twice.
                notifyAccountListener(currentAccount, h);

            } else {
                Log.error("[MailDataStore.deleteMail] Delete mail local, h.m_localId="
                        + h.id + "h.m_folderId=" + h.type);
                deleteMailLocal(h.type, h.id, true);
            }
        } catch (Exception e) {
            Log.error("[MailDataStore.deleteMail]", e);
        }
    }

    /**
     * Marks the header deleted, lowers the unread count, optionally drops the sync map item,
     * removes the folder entry and the body, adjusts the account's counters and pairs, then saves
     * the folder and notifies listeners. boxKey must be a folder number present in the map.
     */
    private synchronized void deleteMailLocal(int boxKey, int localId,
            boolean purgeSyncMap) {
        Log.info("[ADC] deleteMailLocal(" + boxKey + "," + localId + ")");
        Folder folder = (Folder) folders.get(boxKey);
        // make sure mail wasn't already deleted
        if (folder.indexOfId(localId) == -1) {
            return;
        }
        MailHeader h = loadHeader(localId);
        h.deleted = true;
        if (h.unread) {
            folder.decrementAttempts();
            if (boxKey == 1) {
                // When the inbox's unread count reaches 0, the account is no longer marked dirty.
                if (folder.attempts == 0) {
                    currentAccount.dirty = false;
                }
            }
        }
        persistHeader(h);

        // check if sync item exists for this message
        ChangeRecord mapItem = findMapItem(new MailIdentifier(
                h.id, h.type, -1, (short) 256));
        // The sync map item is dropped only when the caller asked for it and one exists;
        // deleteItem passes false.
        if (purgeSyncMap && mapItem != null) {
            Log.debug("Removing sync map item " + boxKey
                            + "," + localId);
            deleteMapItem(mapItem.getIndex());
        }

        Folder headerFolder = (Folder) folders.get(h.type);
        // The entry is removed from the header's own folder, matched by the timestamp and id that
        // saveHeader stored.
        headerFolder.removeEntry(h.timestamp.getTime(), h.id, false);

        // now delete the message
        Codec.delete(3, currentAccount.accountId, h.index);

        Account acct = ClientCore.getDataStore().getActiveAccount();
        // For an account that is not the active one, revision goes down first, and attempts only
        // once revision is 0. Example: revision 2 becomes 1; with revision 0 and attempts 3,
        // attempts becomes 2; attempts of 0 becomes -1, and -1 is left alone.
        if (acct != currentAccount) {
            if (currentAccount.revision > 0) {
                currentAccount.revision--;
            } else if (currentAccount.attempts > -1) {
                currentAccount.attempts--;
            }
        }
        currentAccount.removePair(h.type, h.id);

        saveFolder(folder);
        // Listeners get code 1 with no item, as sendResponse also sends.
        notifyListeners(null, 1);
        notifyAccountListener(currentAccount, h);
    }

    /**
     * Commit to store, refresh sync map item, send change record off to
     * platform.
     */
    public void refreshHeader(MailHeader h) {
        // Passes false, so the extra 1054752 flag is never set on this path.
        updateHeader(h, false);
    }

    /**
     * Saves the header, then compares its unread state with the payload kept on its sync map item.
     * Only a difference is reported to the account and stored as the new payload. Example: after
     * markRead, unread false differs from a stored true and is sent once; a second call finds the
     * same payload and sends nothing.
     */
    public synchronized void updateHeader(MailHeader h, boolean notifyPlatform) {
        persistHeader(h);
        MailIdentifier mailId = h.toSearchKey();
        ChangeRecord[] mapItem = new ChangeRecord[1];
        getMapItemByNativeId(mailId, mapItem);
        // A header with no sync map item is only saved locally.
        if (mapItem[0] != null) {
            Log.info("[MailDataStore.updateHeader] mail identidier= ["
                    + mailId + "] map item "
                    + SyncDataStore.describeMapItem(mapItem[0]));
            boolean unread = h.unread;
            Log.info("new message unread= " + unread);
            TextBody changes = new TextBody();
            changes.setFlag(unread);
            if (notifyPlatform) {
                // With notifyPlatform set, the payload carries key 1054752 as TRUE, so it differs
                // from a stored payload without it.
                changes.data.put(1054752, BoolValue.TRUE);
            }
            if (!changes.sameAs(mapItem[0].getPayload())) {
                try {
                    account.persistItemChanged(mapItem[0], changes);
                    // the map item keeps the flags sent, so the next change is compared with them
                    mapItem[0].setPayload(changes);
                    saveSyncMapItem(mapItem[0]);
                    // let service know we have updated a record
                    notifyAccountListener(currentAccount, h);
                } catch (Exception e) {
                    Log.error("[MailDataStore.updateHeader]", e);
                }
            }
        }
    }

    public synchronized void persistHeader(MailHeader h) {
        // A read header is removed from the account's pair list before it is saved.
        if (!h.unread) { // clear new status
            currentAccount.removePair(h.type, h.id);
        }

        // save change to header
        try {
            // Written under the header's own id in group 2. Errors are only printed.
            Codec.save(2, currentAccount.accountId,
                    h.id, h);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prunes old messages, then deletes the mail of folder 5 whose headers are
     * not yet marked deleted.
     */
    public synchronized void purgeDeleted() {
        Log.output.flush();
        pruneOldMessages();
        // Needs folder 5 to exist. findFolderIndex converts its number into the position that
        // headerAt takes.
        Folder folder = (Folder) folders.get(5);
        short folderIndex = findFolderIndex(5);
        int i = 0;
        while (i < folder.timestamps.size()) {
            MailHeader mh = headerAt(i, folderIndex);
            // Headers already marked deleted are skipped by moving on to the next index.
            if (!mh.deleted) {
                // the entry is removed, so the same index is checked again
                try {
                    deleteMailLocal(mh.type, mh.id, true);
                    continue;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same as createMailItem with no header to copy fields from.
     */
    public Z7Result createMergedEntry(BaseOperation folder, ConfigBlock data,
            BaseCommand[] itemKey, ChangeKey[] mapItem) {
        return createMailItem(folder, data, itemKey, mapItem, null);
    }

    /**
     * Null data returns NONE with the output arrays left untouched. Otherwise the data is saved as
     * a new mail in the folder given by the ByteValue, and itemKey[0] and mapItem[0] receive the
     * new identifier and the unread-flag change key. Returns CANCELLED when there is no room or
     * the sender is blocked, and FAILED when storing fails.
     */
    private Z7Result createMailItem(BaseOperation folder, ConfigBlock data,
            BaseCommand[] itemKey, ChangeKey[] mapItem, MailHeader optHeader) {
        if (data != null) {
            MailMessage message = new MailMessage(data);
            Date time = message.getDeliveryTime();
            if (time == null) {
                // Only year, month and day are replaced, so a message without a delivery time gets
                // a fixed day with the current time of day.
                Calendar date = Calendar.getInstance(DateUtils.defaultZone());
                date.set(Calendar.YEAR, 2002);
                date.set(Calendar.MONTH, 1);
                date.set(Calendar.DATE, 1);
                time = date.getTime();
                message.setDeliveryTime(time);
            }

            ByteValue folderValue = (ByteValue) folder;
            int folderAsInt = folderValue.value;
            try {
                // The folder number is put on the message so makeRoomFor and saveMail can find the
                // folder.
                message.put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(
                                folderAsInt));

                // Mail headed for folder 2 is never checked against the block rules.
                if (!makeRoomFor(message) || (folderAsInt != 2 && isBlocked(message))) {
                    return Z7Result.CANCELLED;
                }

                int messageId = saveMail(message, optHeader);
                if (messageId == -1) {
                    Log.error("[ADC.addItem] cannot save mail, returning Z7_E_FAIL",
                                    null);
                    UiController.log(8192, "Memory low, please delete some mails.");
                    return Z7Result.FAILED;
                } else {
                    // The header id goes first, as in the MailIdentifier built in deleteMailLocal.
                    // deleteItem and updateEntry read it back through getIntId2.
                    itemKey[0] = new MailIdentifier(messageId,
                                    folderAsInt, getCount(),
                                    (short) 256);
                    // Holds the unread flag in the same form updateHeader later compares against.
                    mapItem[0] = new TextBody();
                    ((TextBody) mapItem[0]).setFlag(message.isUnread());

                    Log.debug("[ADC] addItem() saved mail item "
                            + itemKey[0]);
                }
            } catch (Exception e) {
                Log.error("[ADC.addItem] returning Z7_E_FAIL", e);
                return Z7Result.FAILED;
            }
        }
        return Z7Result.NONE;
    }

    /**
     * The sender address is matched exactly (String.equals) against the blocked list in service
     * entry (0, 12). If entry (0, 11) is true, the message is also blocked unless the account's
     * server name appears exactly among the to (0) or cc (1) recipients; recipient list 2 is not
     * checked.
     */
    private boolean isBlocked(MailMessage message) {
        Enumeration blocked = ((ArrayItemList) currentAccount
                .getServiceContent(
                        (short) 256)
                .getEntry(0, 12)).elements();
        String s = message.getSender().getAddress();

        while (blocked.hasMoreElements()) {
            String element = (String) blocked.nextElement();
            if (element.equals(s)) {
                Log.warn("Blocking message from:" + element);
                return true;
            }
        }
        boolean onlyKnowSender = ((Boolean) currentAccount
                .getServiceContent((short) 256)
                .getEntry(0, 11)).booleanValue();
        if (onlyKnowSender) {
            int found = 0;
            int toRecipients = message.getRecipientCount(0);
            int ccRecipients = message.getRecipientCount(1);
            // A single loop over the longer length covers both lists. Example: 2 to and 1 cc
            // recipients runs k = 0 and 1, reading cc only at k = 0.
            int maxRecipients = Math.max(toRecipients, ccRecipients);
            for (int k = 0; k < maxRecipients; k++) {
                if (k < toRecipients) {
                    String to = message.getRecipient(0, k)
                            .getAddress();

                    if (to.equals(currentAccount.serverName))
                        found = 1;
                }
                if (k < ccRecipients) {
                    String cc = message.getRecipient(1, k)
                            .getAddress();
                    if (cc.equals(currentAccount.serverName))
                        found = 1;
                }

            }
            if (found == 0) {
                Log
                        .warn("Blocking since not in recipients list from:"
                                + message.getSender().getAddress());
            }

            return found == 0;
        }

        return false;
    }

    /**
     * Package types 1 and 8, and any unflagged result, go through the retry logic. A flagged
     * result of any other package type only moves the endpoint state from 1 to 3. A flagged result
     * outside group 5 reaches the same reset as a success.
     */
    public final void notifyResult(short package_type, Object callbackData, Z7Result z7Result) {
        Log.debug("[SDMailDataStore:packageDataDeliveryNotification] token = " + callbackData + " Error "  + z7Result + " reason code:" + Z7Result.toByte(z7Result) + " Package type = " + package_type);
        if ((package_type == 1 || package_type == 8) || !Z7Result.isFlagged(z7Result)) {
            if (Z7Result.isFlagged(z7Result)) {
                byte reason = Z7Result.toByte(z7Result);
                if (Z7Result.isGroup5Flagged(z7Result)) {
                    // Reason codes 16, 18, 19, 21 and 24 are expected; any other code is logged as
                    // unknown, and the handling below is the same for all of them.
                    switch (reason) {
                    case 16:
                    case 19:
                    case 18:
                    case 24:
                    case 21:
                        break;
                    default:
                        Log.error("Unknown nack reason code " + reason + " received in packageDataDeliveryNotification");
                    }

                    switch (reason) {
                    // Code 19 also raises the UI flags and an INVALID error message on every
                    // occurrence, before the retry count is checked.
                    case 19:
                        UiController.forwardFlags(new int[]{256, 128});
                        UiController.log(4096, MessageFormatter.describeError(new ServiceException(ResultCode.INVALID), null));
                        break;
                    default:
                        break;
                    }

                    // The first group-5 nacks only count up and return. Once the limit is reached,
                    // a NOT_FOUND error is shown and the count starts over.
                    if (this.retryCount < MAX_RETRIES) {
                        this.retryCount++;
                        return;
                    } else {
                        UiController.forwardFlags(new int[]{256, 128});
                        UiController.log(4096, MessageFormatter.describeError(new ServiceException(ResultCode.NOT_FOUND), null));
                    }

                    this.retryCount = -1;
                    return;
                }
            }

            Log.debug("SEND SUCCESSFUL");
            this.retryCount = -1;
            return;
        } else {
            // States other than 1 are left as they are.
            if (currentAccount.endpointState == 1) {
                currentAccount.setEndpointState((byte) 3);
            }
        }

    }

    /**
     * No buffered work exists here, so flushing reports NONE.
     */
    public Z7Result flush() {
        return Z7Result.NONE;
    }

    public void dataDeliveryPending(Object callbackData) {
        Log.info("[Z7SyncDataStore.dataDeliveryPending] token = "
                        + callbackData);
    }

    public Z7Result handleAdd(BaseOperation ops) {
        Log.error("TODO [Z7SyncDataStore.deleteFolder] " + ops);

        return Z7Result.NOT_IMPLEMENTED;
    }

    /**
     * Deletes the mail locally using the folder number and the header id from getIntId2, without
     * touching the sync map item; the sync caller owns that item. Exceptions become FAILED.
     */
    public Z7Result deleteItem(BaseOperation folder, BaseCommand item) {
        ByteValue folderValue = (ByteValue) folder;
        int folderId = folderValue.value;
        int entryId = ((MailIdentifier) item).getIntId2();
        Log.info("[Z7SyncDataStore.deleteItem] folder = " + folderId
                + " native id " + entryId);
        try {
            deleteMailLocal(folderId, entryId, false);
        } catch (Exception e) {
            Log.error("[ADC.deleteItem] returning Z7_E_FAIL", e);
            return Z7Result.FAILED;
        }
        return Z7Result.NONE;
    }

    public Z7Result prepare() {
        return Z7Result.NONE;
    }

    public Z7Result commit() {
        return Z7Result.NONE;
    }

    public Z7Result create(BaseOperation folder, BaseCommand meta) {
        ByteValue folderValue = (ByteValue) folder;
        int folderId = folderValue.value;

        Log.error("TODO [Z7SyncDataStore.getItem, template] folder = "
                + folderName(folderId) + " item id " + meta);
        return Z7Result.NONE;
    }

    /**
     * The item id's getIntId2 gives the header id, and the header's index gives the body. A
     * missing body returns NOT_FOUND. The summary is built only for the debug log.
     */
    public Z7Result createEntry(BaseOperation folder, BaseCommand meta,
            ConfigBlock[] body) {
        ByteValue folderValue = (ByteValue) folder;
        int folderId = folderValue.value;
        MailIdentifier itemId = (MailIdentifier) meta;
        Log.debug("[Z7SyncDataStore.getItem] folder = "
                + folderName(folderId) + " item id " + meta);

        MailHeader header = loadHeader(itemId.getIntId2());
        MailMessage m = getMessage(header.index, header.type);
        if (m == null) {
            return Z7Result.NOT_FOUND;
        } else {
            StringBuffer summary = new StringBuffer();
            summary.append(" [sub]=");
            summary.append(m.getString(1054721, null));
            summary.append(" [sender]=");
            summary.append(m.get(1054725));
            summary.append(" [imprtance]=");
            summary.append(m.get(1054732));
            summary.append(" [date]=");
            summary.append(m.getDate(1054723));
            summary.append(" [unread]=");
            summary.append(m.getBoolean(1054724, true));
            Log.debug("[Z7SyncDataStore.getItem] found mail, summary = "
                            + summary.toString());
            // Refreshed before the body is handed to the caller through body[0].
            m.refresh();
            body[0] = m;
        }

        return Z7Result.NONE;
    }

    public Z7Result createMerged(BaseOperation folder, BaseCommand meta,
            ConfigBlock[] body, ConfigBlock optionalBaseBody) {
        return create(folder, meta);
    }

    /**
     * Always succeeds, putting the folder number in byteValue[0]; saveNewMail relies on this.
     */
    public Z7Result newItem(int folderId, BaseOperation[] byteValue) {
        ByteValue bv = new ByteValue(folderId);
        byteValue[0] = bv;
        return Z7Result.NONE;
    }

    /**
     * A null folder gives NOT_FOUND. Otherwise the folder's number is written into state[0].
     */
    public Z7Result getItemState(BaseOperation folder, int[] state) {
        if (folder == null) {
            return Z7Result.NOT_FOUND;
        } else {
            ByteValue folderValue = (ByteValue) folder;
            state[0] = folderValue.value;
            return Z7Result.NONE;
        }
    }

    /**
     * Handles a delivery result for a stored item. A flagged group-5 result returns false with
     * nothing changed; every other case returns true. For items whose remote parent is folder 2,
     * NONE and CANCELLED move the mail to folder 5 as read and sent, and RETRY queues the upload
     * again. Other errors move it back to folder 4 as unread, unless the account is busy.
     */
    public final synchronized boolean checkItem(BaseOperation parentFolder,
            BaseCommand deviceItem, SyncRecord remoteData, Z7Result result) {

        Log.info("[ADC.itemDataDeliveryNotification] Z7Result: 0x" + result
                + " error?" + Z7Result.isFlagged(result));
        int folderType = remoteData.getParentFolderId();
        // The header and body are loaded before the result is checked, so both must still exist
        // for the stored item.
        MailHeader h = loadHeader(((MailIdentifier) deviceItem)
                .getIntId2());
        MailMessage m = getMessage(h.index, h.type);
        if (Z7Result.isFlagged(result)
                && Z7Result.groupOf(result) == 5) {
            return false;
        } else {

            if (m == null) {
                Log.fatal("Mail not found for data delivery notification");
            } else {
                if (folderType == 2) // outgoing message
                {
                    boolean moveToErrorFolder = false;
                    // CANCELLED counts like NONE here, so the message still goes to folder 5.
                    if (!Z7Result.CANCELLED.equals(result)
                            && !Z7Result.NONE.equals(result)) {
                        if (Z7Result.RETRY.equals(result)) {
                            moveToErrorFolder = false;
                            AttachmentUploader.enqueueUpload(h.toSearchKey(), currentAccount);
                        } else if (!currentAccount.isBusy()) {
                            // non-recoverable error: move back to drafts
                            moveToErrorFolder = true;
                            h.type = 4;
                            m.setUnread(true);
                            h.unread = true;
                            Log.debug("RECIPIENT:" + m.getRecipient(0, 0));

                            m.put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(4));
                            UiController.forwardFlags(new int[] {
                                            256, 128 });
                            UiController
                                            .log(
                                                            4096,
                                                            "Sending mail failed. Message saved to Drafts");
                        }
                    } else {
                        // Despite its name, the flag means "move the message" and is set on both
                        // the drafts path and the sent path.
                        moveToErrorFolder = true;
                        h.type = 5;
                        m.setUnread(false);
                        h.unread = false;
                        m.put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(5));
                        m.setSent(true);
                    }
                    if (moveToErrorFolder) {
                        boolean saved = false;
                        try {
                            // h.type is now 4 or 5, so saveNewMail takes its saveMail branch, and
                            // that branch restamps the delivery time and sender.
                            saved = saveNewMail(h, m);
                        } catch (Exception e) {
                            Log
                                            .fatal("Failed to delete mail from Outbox "
                                                            + deviceItem);
                        }
                        // The outbox copy is removed only once the new copy is stored. deleteItem
                        // leaves the sync map alone, so the map item is removed explicitly.
                        if (saved) {
                            deleteItem(parentFolder, deviceItem);

                            // remove the sync mapitem
                            deleteMapItem(findMapItem(deviceItem).getIndex());
                        }
                    }
                } else {
                    // For other folders, a non-permanent error moves a local outbox header back to
                    // folder 4 when the account is not busy, and the error is logged either way.
                    // CANCELLED deletes the local item. Any other flagged result is only logged,
                    // and unflagged results change nothing.
                    if (Z7Result.isFlagged(result)
                                    && !Z7Result.isPermanent(result)) {
                        if (!currentAccount.isBusy() && h != null
                                        && h.type == 2
                                        && m != null) {
                            h.type = 4;
                            m.setUnread(true);
                            h.unread = true;
                            Log.debug("RECIPIENT:" + m.getRecipient(0, 0));
                            m.put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(4));
                            UiController.forwardFlags(new int[] {
                                            256, 128 });
                            UiController
                                            .log(
                                                            4096,
                                                            "Sending mail failed. Message saved to Drafts");
                            // The local copy goes through deleteItem, which does not remove the
                            // sync map item.
                            if (saveNewMail(h, m)) {
                                deleteItem(parentFolder, deviceItem);
                            }
                        }
                        Log
                                        .fatal(result
                                                        + " -- Error, received a permanent error for new outbound message "
                                                        + ".  We need handling for this case and should move back to Drafts, etc.");
                    } else if (result.equals(Z7Result.CANCELLED)) {
                        deleteItem(parentFolder, deviceItem);
                    } else if (Z7Result.isFlagged(result)) {
                        Log
                                        .fatal("Received error code: 0x "
                                                        + result
                                                        + " from connector.  There is no recoverable action so removing change and ignoring error");
                    }
                }
            }
            return true;
        }
    }

    public Z7Result mergeEntries(ConfigBlock primaryData, ConfigBlock secondaryData) {
        Log.error("TODO [Z7SyncDataStore.mergeEntries] primary = "
                + primaryData + " secondary " + secondaryData);
        return Z7Result.NONE;
    }

    public Z7Result processReceivedItemResponse(BaseOperation folder, BaseCommand pItem) {
        Log
                        .error("TODO [Z7SyncDataStore.processReceivedItemResponse] folder = "
                                        + folder + " item id " + pItem);
        return Z7Result.NONE;
    }

    /**
     * Age limit in days comes from service entry (0, 1). Example: 7 days puts the cutoff 7 × 24 ×
     * 3,600,000 = 604,800,000 ms before now. The 24L makes the product a long, so large day counts
     * cannot overflow an int.
     */
    public Z7Result pruneOldMessages() {
        int deleteDays = (Integer) currentAccount.getServiceContent(
                (short) 256).getEntry(0, 1);
        long deleteOlder = System.currentTimeMillis() - deleteDays * 24L * 3600000L;
        int deletedCount = 0;
        Log
                        .info("PRUNING OLD MESSAGES, max age: "
                                        + deleteDays + " days. Folders: " + folders.size());
        for (int folderInd = 0; folderInd < folders.size(); folderInd++) {
            Folder folder = (Folder) folders.valueAt(folderInd);
            Log.info("CHECKING OLD MAIL:" + folder.getName() + " " + folder.timestamps.size());
            int i = 0;
            while (i < folder.timestamps.size()) {
                long dt = ((Long) folder.timestamps.elementAt(i)).longValue();

                // Entries with a time before the cutoff are removed, and after a removal the index
                // stays put so the entry moved into slot i is checked next.
                if (dt < deleteOlder) {
                    // folderInd is both the index into `folders` and the position headerAt
                    // expects, so the two stay aligned.
                    MailHeader header = headerAt(i, folderInd);

                    if (!header.deleted) {
                        try {
                            MailIdentifier mid = new MailIdentifier(
                                            header.id, header.type,
                                            -1, (short) 256);

                            ByteValue boxKey = new ByteValue(header.type);
                            // The item is removed from the account's service entry for this
                            // store's content type before the local delete purges the sync map
                            // item.
                            this.currentAccount.getServiceEntry(contentType).remove(boxKey, mid);
                            deleteMailLocal(header.type, header.id,
                                    true);
                            deletedCount++;
                            continue;
                        } catch (Exception ex) {
                            // A failed removal is printed and the loop moves past the entry.
                            ex.printStackTrace();
                        }

                    }
                }
                i++;
            }
        }
        Log.info("Removed " + deletedCount + " old messages");
        return Z7Result.NONE;
    }

    public Z7Result checkReady() {
        Log.error("TODO [Z7SyncDataStore.refreshAllRequested]");
        return null;
    }

    /**
     * Empties each folder's timestamp, id and recent lists, sets its unread count to 0 and saves
     * it. It then clears the header and body groups, reloads folders and resets the account's sync
     * id. The folder records themselves stay in group 1. A failing reset returns FAILED after all
     * local data is already gone.
     */
    public Z7Result fetchAll() {

        Log.debug("Z7SyncDataStore.resetData");
        for (int index = 0; index < folders.size(); index++) {
            Folder folder = (Folder) folders.valueAt(index);
            folder.timestamps.removeAllElements();
            folder.ids.removeAllElements();
            folder.recentIds.removeAllElements();
            folder.attempts = 0;
            saveFolder(folder);
        }
        // clear headers as well...
        resetHeaderCaches();

        // Reloads folders from the records just saved empty.
        createStores();

        try {
            account.resetSyncId(true);
        } catch (Exception e) {
            Log.error("[ADC.resetdata] returning Z7_E_FAIL", e);
            return Z7Result.FAILED;
        }
        return Z7Result.NONE;
    }

    /**
     * Removes every header and body stored for this account.
     */
    private synchronized void resetHeaderCaches() {
        Codec.clear(2, currentAccount.accountId);
        Codec.clear(3, currentAccount.accountId);
    }

    /**
     * Goes further than fetchAll: it also empties the folder map and group 1 and clears
     * deliveryPending, so the next markDeliveryPending seeds the default folders again.
     */
    final Z7Result finishClear() {
        Log.debug("Z7SyncDataStore.resetData");
        resetHeaderCaches();
        folders.clear();
        Codec.clear(1, currentAccount.accountId);
        deliveryPending = false;
        return Z7Result.NONE;
    }

    public Z7Result checkForUpdates() {
        Log.error("TODO [Z7SyncDataStore.checkForUpdatesRequested]");
        return null;
    }

    public Z7Result updateFolder() {
        Log.error("TODO [Z7SyncDataStore.updateFolder]");
        return null;
    }

    /**
     * Applies a server update to one message. Only the unread state is acted on. item2delete[0]
     * always receives the device item, and k[0] always receives a TextBody, which carries a flag
     * only when unread changed. Example: a stored unread header with incoming unread false lowers
     * the folder's count, removes the pair and merges the data into the stored body.
     */
    public Z7Result updateEntry(BaseOperation folder, BaseCommand deviceItem,
            ConfigBlock data, BaseCommand[] item2delete, ChangeKey[] k) {
        ByteValue folderValue = (ByteValue) folder;
        int folderId = folderValue.value;
        int deviceId = ((MailIdentifier) deviceItem).getIntId2();
        Log.info("[Z7SyncDataStore.updateItem] folder = " + folderId
                + " native id " + deviceId + " item data ");

        Log.debug("UPDATE UPDATE UPDATE");
        item2delete[0] = deviceItem;

        MailMessage am = new MailMessage(data);
        MailHeader mailHeader = loadHeader(deviceId);
        // Despite its name, this is whichever folder folderId names.
        Folder inbox = (Folder) folders.get(folderId);
        findMapItem(deviceItem);

        TextBody tb = new TextBody();
        boolean dirty = false;
        // The change is applied only when the incoming data carries an unread value that differs
        // from the header.
        if (am.hasUnread() && am.isUnread() != mailHeader.unread) {
            tb.setFlag(am.isUnread()); // set unread flag
            mailHeader.unread = am.isUnread();
            if (mailHeader.unread) {
                inbox.incrementAttempts();
                currentAccount.addPair(folderId, deviceId);
            } else {
                inbox.decrementAttempts();
                currentAccount.removePair(folderId, deviceId);
            }
            saveFolder(inbox);
            dirty = true;
        }

        if (dirty) {
            try {
                MailMessage mm = (MailMessage) Codec.load(3,
                        currentAccount.accountId, mailHeader.index);
                // Merging into the stored body keeps its other fields, rather than replacing it
                // with the update.
                mm.merge(am);
                if (!saveMessageBody(mailHeader, mm)) {
                    UiController.log(8192, "Memory low, please delete some mails.");
                    return Z7Result.FAILED;
                }
                persistHeader(mailHeader);
            } catch (Exception e) {
                Log.warn("Received UPDATE failed persisting", e);
                return Z7Result.FAILED;
            }
        }
        k[0] = tb;
        return Z7Result.NONE;

    }

    public Z7Result updateMerged(BaseOperation folder, BaseCommand deviceItem,
            ConfigBlock data, BaseCommand[] item2delete, ChangeKey[] key) {
        return this.updateEntry(folder, deviceItem, data, item2delete, key);
    }

    /**
     * Null when the header has no sync map item.
     */
    public synchronized ChangeRecord getSyncMapItem(MailHeader header) {
        MailIdentifier mid = header.toSearchKey();
        ChangeRecord[] mapItem = new ChangeRecord[1];
        getMapItemByNativeId(mid, mapItem);
        return mapItem[0];
    }

    /**
     * Marks a message read as the folder view's "Mark read" does: the folder's unread count goes
     * down and the change is logged for the server.
     */
    public final synchronized void markRead(MailHeader h) {
        // Already-read headers are left alone. persistHeader, reached through refreshHeader, drops
        // the account pair now that unread is false.
        if (h.unread) {
            h.unread = false;
            Folder folder = (Folder) folders.get(h.type);
            // A header whose folder is not in the map still gets marked read and refreshed.
            if (folder != null) {
                folder.decrementAttempts();
                saveFolder(folder);
            }
            refreshHeader(h);
        }
    }

    public final Account getAccount() {
        return currentAccount;
    }

    /**
     * Saves a newly composed message into the drafts folder named by the header.
     */
    public final synchronized boolean storeDraft(MailHeader h, MailMessage m) {
        // Folder 4 is forced regardless of the header's previous type. saveMail copies rowId,
        // priority and sourceType from h onto the stored header.
        m.put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(4));
        h.type = 4;
        int id = saveMail(m, h);
        if (id == -1) {
            return false;
        }
        // h now carries the stored header's id, which sendMessage later uses to remove the draft.
        h.id = id;
        return true;
    }

    /**
     * Queues a message for sending: a draft that was already stored leaves the drafts folder,
     * and the message goes into the outbox (2), which reports it to the account as a new item.
     */
    public final synchronized boolean sendMessage(MailHeader h, MailMessage m) {
        // Evaluated before h.type changes, because it depends on the old type being 4.
        boolean storedDraft = h.id != -1 && h.type == 4 && folders.containsKey(4);
        short oldType = h.type;
        m.put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(2));
        h.type = 2;
        if (!saveNewMail(h, m)) {
            // On failure the old type is restored, so h still describes where the message is
            // stored.
            h.type = oldType;
            return false;
        }
        if (storedDraft) {
            // The outbox path of saveNewMail does not change h.id, so this removes the old draft
            // by its id. Setting deleted makes saveMessage leave h alone afterwards.
            deleteMailLocal(4, h.id, true);
            h.deleted = true;
        }
        return true;
    }

    /**
     * Saves the header of a stored message again; a header that was removed by sending is left
     * alone.
     */
    public final synchronized void saveMessage(MailHeader h) {
        // An id of -1 means the header was never stored.
        if (h.id != -1 && !h.deleted) {
            persistHeader(h);
        }
    }

    /**
     * Stores the reader's choice on a read receipt: the message keeps that the question was
     * answered, the header is saved with its read state (which logs the change for the server),
     * and when send is true a receipt mail goes to the sender through the outbox.
     */
    public final synchronized void sendReceipt(MailHeader h, boolean send) {
        MailMessage m = getMessage(h.index, h.type);
        if (m != null && m.needsReceipt() && !m.isReceiptSent()) {
            // Marked and saved before anything is sent, so a second call cannot send another
            // receipt, and it is recorded even when send is false.
            m.setReceiptSent(true);
            saveMessageBody(h, m);
            if (send && m.hasSender()) {
                MailHeader receipt = new MailHeader((short) 2);
                String subject = m.getSubject() == null ? "" : m.getSubject();
                // buildMail takes its subject from the header's address field, so the subject is
                // placed there.
                receipt.address = "Read: " + subject;
                receipt.displayName = m.getSender().getAddress();
                receipt.timestamp = new Date(System.currentTimeMillis());
                // From is the account's server name and to is the original sender; no cc, bcc,
                // reply-to or attachments are added.
                MailMessage rm = buildMail(receipt, MessageFormatter.formatTemplate(
                        "Your message\n\n  Subject: {0}\n\nwas read on {1}.",
                        new String[] { subject, DateFormatter.getInstance().formatFullDateTime(receipt.timestamp) }),
                        currentAccount.serverName, m.getSender().getAddress(), null, null, null, null);
                rm.setSubject(receipt.address);
                rm.put(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID, new Integer(2));
                saveNewMail(receipt, rm);
            }
        }
        // Runs whether or not a receipt was handled, so the header's read state is always saved
        // and compared.
        refreshHeader(h);
    }

    /**
     * Saves the folder whose unread count changed when a message was read and tells the
     * listeners, so the folder title is redrawn.
     */
    public final void sendResponse(Folder folder) {
        // Listeners get code 1 with no item, the same signal deleteMailLocal sends.
        saveFolder(folder);
        notifyListeners(null, 1);
    }

    private void notifyAccountListener(Account request, MailHeader header) {
        // A null header always reports on currentAccount with code 1, ignoring the request
        // argument.
        if (header == null) {
            UiController.sink.sendAccountRequest(currentAccount,
                            1, null);
        } else {
            UiController.sink.sendAccountRequest(request, header.type,
                            header.toSearchKey());
        }
    }

    /**
     * The template has parent folder = header.type, data type 101, both change counts 0 and no
     * update flags.
     */
    public static MailMessage createTemplate(MailHeader header) {
        SyncRecord sr = new SyncRecord();
        sr.setParentFolderId(header.type);
        sr.setDataType((short) 101);
        sr.setRemoteChangeCount((short) 0);
        sr.setLocalChangeCount((short) 0);
        sr.setUpdateFlags(0);
        return new MailMessage(sr);

    }

    /**
     * Builds an outgoing message from a header and address strings. The subject comes from
     * original.address and the delivery time from original.timestamp. A replyId other than -1 sets
     * the original message id and action 3. The message is marked unread, and a non-empty replyTo
     * is added as recipient info.
     */
    public static MailMessage buildMail(MailHeader original, String bodyString,
            String fromString, String toString, String ccString,
            String bccString, String replyTo, ArrayItemList attachments) {

        MailMessage request = createTemplate(original);
        request.setSubject(original.address);
        request.setBody(bodyString);
        if (original.replyId != -1) {
            request.setOriginalMsgId(original.replyId);
            request.setOriginalAction(3);
        }

        MailAddress addr = new MailAddress();
        addr.setAddress(fromString);
        request.setSender(addr);

        // List indexes 0 and 1 are the ones isBlocked reads as to and cc.
        addRecipients(request, toString, 0);
        addRecipients(request, ccString, 1);
        addRecipients(request, bccString, 2);
        request.setDeliveryTime(original.timestamp);
        // request-level UNREAD flag
        request.setUnread(true);

        if (replyTo != null && replyTo.length() > 0) {
            MailAddress replyToFolder = new MailAddress(1, replyTo, "",
                            1);
            Log.info("Setting Reply-to address:" + replyToFolder);
            request.addRecipientInfo(replyToFolder);
        }

        if (attachments != null) {
            request.setAttachments(attachments);
        }

        return request;
    }

    /**
     * An empty string is valid. Tokens are split on ';', ',' and space, and any non-empty token
     * that fails the email check makes the list invalid. A string made only of separators, such as
     * " ; ", returns false because no token set res.
     */
    public static boolean isValidAddressList(String addresses) {
        if (addresses.length() == 0)
            return true;
        boolean res = false;
        DelimitedTokenizer t = new DelimitedTokenizer(addresses, ";, ");
        while (t.hasMoreTokens()) {
            String to = t.nextToken().trim();
            if (to.length() != 0) {
                res = true;
                if (!DateUtils.isValidEmail(to)) {
                    return false;
                }
            }
        }
        return res;
    }

    /** Tokenizes addresses and adds as recipients with specified type */
    private static void addRecipients(MailMessage request,
            String addressString, int writeIndex) {
        // Null or empty strings add nothing, and blank tokens are dropped.
        if (addressString != null && addressString.length() != 0) {
            DelimitedTokenizer t = new DelimitedTokenizer(addressString, ";, ");
            while (t.hasMoreTokens()) {
                MailAddress addrSeg = new MailAddress();
                addrSeg.setAddress((t.nextToken().trim()));
                if (addrSeg.getAddress().length() != 0) {
                    request.setRecipient(writeIndex, addrSeg);
                }
            }
        }

    }

    /**
     * Ignores results for other data types. The chain of checks leaves FAILED as the only result
     * handled: the message of the matching sync map item is moved from its current folder to
     * folder 4 as unread, then the old copy is deleted locally together with its map item.
     */
    public void onResult(Z7Result resultCode, int dataType,
            MailIdentifier mailId, int value2, int value3) {

        if (dataType != this.baseOffset)
            return;
        Log.info("SDMDS DataTransferNotification");
        if (resultCode != Z7Result.NONE
                && resultCode != Z7Result.CANCELLED
                && resultCode != Z7Result.NO_EVENT
                && resultCode == Z7Result.FAILED) {
            // upload failed
            ChangeRecord mapItem = this.currentAccount.getServiceEntry(256).getSyncMap().findItem(mailId);
            if (mapItem == null) {
                Log
                                .error("Message not found for chunkUploadFailed");
                return;
            }

            MailHeader header = findHeader(mapItem);
            // Only the move is synchronized; the map and header lookups above run outside the
            // lock.
            synchronized (this) {
                try {
                    Log
                                    .info("Moving mail with failed upload to drafts");
                    MailMessage message = getMessage(header.index,
                                    header.type);
                    if (message == null) {
                        Log
                                        .fatal("Moving mail with failed upload to drafts failed due to mail not found");
                        return;
                    } else {
                        message.put(
                                        Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID,
                                        new Integer(4));
                        int messageId = header.id;
                        // to make sure the outgoing real item gets
                        // deleted.
                        short headerFolderId = header.type;

                        // The old folder number is kept in headerFolderId before the type changes,
                        // because deleteMailLocal needs it to find the old entry.
                        header.type = 4;
                        message.setUnread(true);
                        header.unread = true;
                        // saveNewMail now sees type 4 and stores a new copy through saveMail. If
                        // that fails, the outbox copy is left in place.
                        if (!this.saveNewMail(header, message)) {
                            Log
                                            .fatal("Attachment chunk upload failed, moving message back to drafts failed");
                            return;
                        } else {
                            Log.debug("New mail saved in drafts");
                            this.deleteMailLocal(headerFolderId,
                                            messageId, true);
                            Log
                                            .debug("Old mail deleted from outbox");

                            Log
                                            .info("Moving to drafts done");
                        }
                    }
                } catch (Exception e) {
                    Log
                                    .error(
                                                    "Attachment chunk upload failed, moving message back to drafts failed",
                                                    e);
                }
                return;
            }
        }
    }
}
