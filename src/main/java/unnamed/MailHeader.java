/*
 * Holds the summary fields of one mail item: folder type, ids, a display name, the subject (kept
 * in address), time, read and attachment state, and a reminder id. It can be built empty for a
 * folder type, as a new item that refers to another header, from a full message, or from stored
 * values. Equality and hashing use only type and id, so headers from different sources with the
 * same pair count as the same item.
 */
package unnamed;

import java.util.Date;

public final class MailHeader {
    /**
     * Folder type; equals and hashCode rely on it together with id.
     */
    public short type;
    public int id;
    public int index;
    /**
     * Id of the header this one was created from, or -1 when it was not derived from another.
     */
    public int replyId = -1;
    public short sourceType = -1;
    public byte flags = 0;
    public String displayName = "";
    public String address;
    public Date timestamp;
    public int rowId = -1;
    public boolean fromCopy = false;
    public short priority = (short) 5;
    public boolean unread = false;
    public boolean pinned = false;
    public boolean archived;
    public boolean synced;
    public boolean hasAttachment = false;
    public int reminderId = -1;
    public boolean deleted;
    public boolean forwarded;
    public boolean hasAttachments;
    public boolean pendingDelete;

    public MailHeader(short type) {
        this.type = type;
        this.index = -1;
        this.id = -1;
        this.sourceType = (short) -1;
        this.replyId = -1;
        this.address = "";
        this.displayName = "";
        this.synced = false;
        this.timestamp = new Date(System.currentTimeMillis());
        this.reminderId = -1;
    }

    /**
     * Makes a new, unsaved header that refers to the given one: its own type and id are -1,
     * replyId and sourceType hold the source's id and type, and the timestamp is now rather than
     * copied.
     */
    public MailHeader(MailHeader header) {
        this.type = (short) -1;
        this.index = -1;
        this.id = -1;
        this.replyId = header.id;
        this.sourceType = header.type;
        this.displayName = header.displayName;
        this.address = header.address;
        this.fromCopy = true;
        this.timestamp = new Date(System.currentTimeMillis());
        this.synced = false;
        this.hasAttachment = header.hasAttachment;
        this.reminderId = header.reminderId;
    }

    public MailHeader(MailMessage message, int attachmentCount, int messageId) {
        // Folder ids 2, 5 and 4 show the first recipient of list 0, else list 1, else list 2;
        // other folders show the sender's display name, or its address when that is null.
        this.type = (short) new SyncRecord(message).getParentFolderId();
        if ((this.type == 2 || this.type == 5 || this.type == 4) && message.hasRecipients()) {
            if (message.getRecipientCount(0) > 0) {
                this.displayName = message.getRecipient(0, 0).getAddress();
            } else if (message.getRecipientCount(1) > 0) {
                this.displayName = message.getRecipient(1, 0).getAddress();
            } else if (message.getRecipientCount(2) > 0) {
                this.displayName = message.getRecipient(2, 0).getAddress();
            }
        } else if (message.hasSender()) {
            if (message.getSender().getDisplayName() != null) {
                this.displayName = message.getSender().getDisplayName();
            } else {
                this.displayName = message.getSender().getAddress();
            }
        }
        if (this.displayName == null) {
            this.displayName = "";
        }
        // index holds the attachment count passed by the caller.
        this.index = attachmentCount;
        this.id = -1;
        this.address = message.getSubject();
        this.timestamp = message.getDeliveryTime();
        // unread and fromCopy both take the message's unread state.
        this.unread = this.fromCopy = message.isUnread();
        this.priority = message.getImportance();
        this.archived = message.isArchived();
        this.hasAttachments = message.hasAttachments();
        this.synced = false;
        String body = message.getBody();
        SyncPartialData data = message.getBodyInfo();
        if (data == null || body == null) {
            this.hasAttachment = false;
        } else {
            // True when the full body size is more than twice the character length of the body
            // held: a 100-character body with full size 250 gives 250 > 200, so true.
            this.hasAttachment = data.getFullSize() > (body.length() << 1);
        }
        // The reminder id comes from key 1054745; when that record carries a non-empty list under
        // 1055770, the first list entry is read instead, and a missing value gives -1.
        if (message.containsKey(1054745)) {
            Record header = message.getRecord(1054745);
            if (header.containsKey(1055770)) {
                Bundle list = (Bundle) header.get(1055770);
                if (!list.isEmpty()) {
                    header = (Record) list.get(0);
                }
            }
            this.reminderId = header.getInt(1055764, -1);
            return;
        }
        this.reminderId = -1;
    }

    public MailHeader(short type, int id, int index, boolean archived, int replyId, short sourceType, boolean fromCopy, short priority, String displayName, String address, Date timestamp, boolean synced, byte flags, boolean hasAttachment, int reminderId) {
        this.type = type;
        this.id = id;
        this.index = index;
        this.archived = archived;
        this.replyId = replyId;
        this.sourceType = sourceType;
        // As in the message constructor, unread mirrors fromCopy.
        this.unread = this.fromCopy = fromCopy;
        this.priority = priority;
        this.displayName = displayName;
        this.address = address;
        this.timestamp = timestamp;
        this.synced = synced;
        this.flags = flags;
        this.hasAttachment = hasAttachment;
        this.reminderId = reminderId;
    }

    public final String toString() {
        return new StringBuffer().append(this.type).append("|").append(this.id).append("|").append(this.index).append("|").append(this.archived).append("|").append(this.address).append("|").append(this.displayName).toString();
    }

    public final boolean equals(Object o) {
        if (o instanceof MailHeader) {
            return ((MailHeader) o).type == this.type && ((MailHeader) o).id == this.id;
        } else {
            return false;
        }
    }

    /**
     * Matches equals by using only type and id: type 2 with id 7 gives 2 * 31 + 7 = 69.
     */
    public final int hashCode() {
        return this.type * 31 + this.id;
    }

    public final MailIdentifier toSearchKey() {
        return new MailIdentifier(this.id, this.type, this.id, (short) 256);
    }
}
