/*
 * Part of the relay stand-in (a desktop test server, not part of the phone client). The mail,
 * calendar and contacts connectors behind an account's service address: the sync packets of the
 * client's BaseService (content = service id; command 1 the phone's changes, command 2 the
 * relay's; payload a SyncRequest record whose key 2 lists SyncRecords).
 *
 * For every phone and account the relay remembers which of its items the phone holds, under which
 * sync id (the relay's item id, or the negative id the phone gave an item it created) and at which
 * version; an answer holds an item result for each change the phone sent and the adds, changes
 * and deletes that bring the phone up to date. Mail the phone sends (added to its Outbox, folder
 * 2) goes to the recipients that are accounts of the relay and is filed in the sender's Sent;
 * mail with attachments is answered RETRY and goes out once the phone has uploaded their bytes.
 * Mail from a sender on the account's barred list is not filed.
 */
package relay;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.ArrayItemList;
import unnamed.BaseService;
import unnamed.BoolValue;
import unnamed.Bookmark;
import unnamed.Bundle;
import unnamed.Callback;
import unnamed.MailAddress;
import unnamed.MailMessage;
import unnamed.PacketHeader;
import unnamed.Record;
import unnamed.Z7Result;
import unnamed.SyncAttachment;
import unnamed.SyncChangeMessage;
import unnamed.SyncPartialData;
import unnamed.SyncRecord;
import unnamed.SyncRequest;
import unnamed.UniqueId;
import unnamed.Z7Constants;

final class MailSync {

    static final short MAIL = 256;
    static final short CALENDAR = 257;
    static final short CONTACTS = 258;

    /** The phone's Outbox: mail added there is to be sent. */
    static final int OUTBOX = 2;
    /** Mail folders the phone holds a copy of (MailDataStore's system folders). */
    static final int[] SYNCED_FOLDERS = {RelayData.INBOX, RelayData.SENT, RelayData.DRAFTS};

    /** MailMessage keys read from the phone's changes (MailMessage, protocol map). */
    static final int KEY_UNREAD = 0x101804;
    static final int KEY_FLAGGED = 0x10181F;
    static final int KEY_BODY_INFO = 0x101811;
    /** Transfer attribute naming the item of a body request: the sync id (ChunkTransfer). */
    static final int KEY_TRANSFER_SYNC_ID = 0x100C01;
    /** Characters of a body sent with the message; the rest is fetched on request. */
    static final int PREVIEW_CHARS = 400;
    /** Transfer attribute naming the attachment a request is for (ChunkTransfer, AttachmentUploader). */
    static final int KEY_TRANSFER_FILE_NAME = 0x100C11;
    /** The meeting record of an invitation (MessageViewer, MeetingResponseTask) and its organizer's keys. */
    static final int KEY_MEETING = 0x101819;
    static final int MEETING_STAMP = 0x101C15;
    static final int MEETING_ORGANIZER = 0x101C10;
    static final int ORGANIZER_NAME = 0x101CC8;
    static final int ORGANIZER_ADDRESS = 0x101CC9;

    /** What one phone holds of one item: {sync id, version, folder kind}. */
    static final class Held {
        final int syncId;
        int version;
        int folder;

        Held(int syncId, int version, int folder) {
            this.syncId = syncId;
            this.version = version;
            this.folder = folder;
        }
    }

    /** Sync state of one service of one account on one phone: relay item id -> held copy. */
    static final class State {
        final Map<Integer, Held> held = new HashMap<Integer, Held>();
        /** When the packet the phone has not acknowledged yet went out, or 0. */
        long inFlightSince;
        /**
         * Changes sent and not yet answered by the phone's item result: sync id -> {relay item
         * id, the Held the phone has once it applied the change, or null for a delete}.
         */
        final Map<Integer, Object[]> unconfirmed = new HashMap<Integer, Object[]>();
        /** Mail of the phone's Outbox waiting for the upload of its files: sync id -> the phone's add. */
        final Map<Integer, SyncRecord> outgoing = new HashMap<Integer, SyncRecord>();

        /** The phone's item result for a change the relay sent: what it holds is recorded. */
        synchronized void confirm(int syncId, boolean applied) {
            Object[] p = unconfirmed.remove(Integer.valueOf(syncId));
            if (p == null) {
                return;
            }
            if (!applied) {
                RelayServer.log("phone could not apply item " + syncId + "; not sent again");
            }
            if (p[1] == null) {
                held.remove(p[0]);
            } else {
                held.put((Integer) p[0], (Held) p[1]);
            }
            if (unconfirmed.isEmpty()) {
                inFlightSince = 0;
            }
        }

        synchronized Integer itemOf(int syncId) {
            for (Map.Entry<Integer, Held> e : held.entrySet()) {
                if (e.getValue().syncId == syncId) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    /** A push the phone has not acknowledged in this time is given up, and offered again. */
    static final long IN_FLIGHT_TIMEOUT = 15000;

    private final DeviceLink link;

    MailSync(DeviceLink link) {
        this.link = link;
    }

    private RelayData data() {
        return link.relay.data;
    }

    /** The state is kept by the relay across reconnects of the same phone. */
    State state(DeviceLink.Session s, short service) {
        return link.relay.syncState(link.getDevice() + "/" + s.account.address + "/" + service);
    }

    void reset(DeviceLink.Session s) {
        for (short service : new short[] {MAIL, CALENDAR, CONTACTS}) {
            State st = state(s, service);
            synchronized (st) {
                st.held.clear();
            }
        }
    }

    Z7Result handle(DeviceLink.Endpoint e, int kind, Object ref, PacketHeader header, short service,
                       short commandId, Record packet) {
        byte accountId = header.getSourceAddress().getVersion();
        DeviceLink.Session s = link.session(accountId);
        if (s == null) {
            RelayServer.log("sync for an account not signed in (" + accountId + "), asking for a new login");
            if (ref != null) {
                e.mux.sendNack(header.getDestinationAddress().getVersion(), ref, false, (byte) 25);
            }
            return Z7Result.NONE;
        }
        if (ref != null) {
            e.mux.acknowledge(header.getDestinationAddress().getVersion(), header.getSourceAddress(), ref);
        }
        if (kind == Services.RESPONSE) {
            return Z7Result.NONE;
        }
        List<SyncRecord> results = new ArrayList<SyncRecord>();
        List<RelayData.Account> touched = new ArrayList<RelayData.Account>();
        Bundle changes = (Bundle) packet.get(SyncRequest.KEY_CHANGES);
        State st = state(s, service);
        for (int i = 0; changes != null && i < changes.size(); i++) {
            Object o = changes.get(i);
            SyncRecord change = o instanceof SyncRecord ? (SyncRecord) o : new SyncRecord((Record) o);
            if (change.getUpdateType() == BaseService.UPDATE_RESULT) {
                SyncChangeMessage result = new SyncChangeMessage(change);
                st.confirm(change.getSyncId(), !Z7Result.isFlagged(result.getStatus()));
                continue;
            }
            Z7Result rc = service == MAIL ? applyMail(s, st, change, touched) : applyOther(s, st, service, change);
            SyncChangeMessage result = new SyncChangeMessage(rc);
            result.copyFrom(change);
            result.setDataType(service);
            results.add(result);
        }
        // an empty packet asks for the relay's changes, and changes get their results at once;
        // a packet of item results only needs no answer
        boolean answer = changes == null || changes.size() == 0 || !results.isEmpty()
                || packet.getBoolean(SyncRequest.KEY_ANSWER, false);
        send(s, service, results, answer);
        // the other phones of the accounts this packet changed get the changes pushed
        if (!touched.contains(s.account)) {
            touched.add(s.account);
        }
        for (RelayData.Account a : touched) {
            push(a, service, link);
        }
        return Z7Result.NONE;
    }

    // --- the phone's mail changes --------------------------------------------------------------

    private Z7Result applyMail(DeviceLink.Session s, State st, SyncRecord change, List<RelayData.Account> touched) {
        RelayData.Account account = s.account;
        int folderKind = change.getParentFolderId();
        Object itemData = change.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA);
        MailMessage mail = itemData instanceof Record ? new MailMessage((Record) itemData) : null;
        switch (change.getUpdateType()) {
            case BaseService.UPDATE_ADD: {
                if (mail == null) {
                    return Z7Result.INVALID;
                }
                if (folderKind == OUTBOX) {
                    if (mail.hasAttachments()) {
                        // the phone sent the files' names and sizes: RETRY asks it for their bytes
                        synchronized (st) {
                            st.outgoing.put(Integer.valueOf(change.getSyncId()), change);
                        }
                        RelayServer.log("mail from " + account.address + " waits for " + mail.getAttachments().size()
                                + " attachment(s): " + (mail.getSubject() == null ? "" : mail.getSubject()));
                        return Z7Result.RETRY;
                    }
                    RelayData.Message sent = sendMail(account, mail, touched, new ArrayList<RelayData.Attachment>());
                    synchronized (st) {
                        st.held.put(Integer.valueOf(sent.id), new Held(change.getSyncId(), sent.version, RelayData.SENT));
                    }
                    return Z7Result.NONE;
                }
                RelayData.Folder folder = account.folder(folderKind);
                if (folder == null) {
                    return Z7Result.NOT_FOUND;
                }
                RelayData.Message m = fromMail(account, mail);
                m.unread = mail.hasUnread() && mail.isUnread();
                synchronized (account) {
                    folder.messages.add(m);
                }
                RelayServer.log("mail of " + account.address + " filed in " + folder.name + ": " + m.subject);
                synchronized (st) {
                    st.held.put(Integer.valueOf(m.id), new Held(change.getSyncId(), m.version, folderKind));
                }
                return Z7Result.NONE;
            }
            case BaseService.UPDATE_CHANGE: {
                Integer id = st.itemOf(change.getSyncId());
                RelayData.Message m = id == null ? null : account.message(id.intValue());
                if (m == null) {
                    return Z7Result.NOT_FOUND;
                }
                synchronized (account) {
                    if (mail != null && mail.containsKey(KEY_UNREAD)) {
                        m.unread = mail.isUnread();
                    }
                    if (mail != null && mail.containsKey(KEY_FLAGGED)) {
                        m.flagged = mail.isFlagged();
                    }
                    RelayData.Folder from = account.folderOf(m.id);
                    RelayData.Folder to = account.folder(folderKind);
                    if (to != null && from != to) {
                        from.messages.remove(m);
                        to.messages.add(m);
                    }
                    m.version++;
                    RelayServer.log("mail of " + account.address + " changed: " + m.subject + " (" + (m.unread ? "unread" : "read")
                            + (m.flagged ? ", flagged" : ", not flagged") + ", in " + account.folderOf(m.id).name + ")");
                }
                synchronized (st) {
                    Held h = st.held.get(id);
                    h.version = m.version;
                    h.folder = folderKind;
                }
                return Z7Result.NONE;
            }
            case BaseService.UPDATE_DELETE: {
                Integer id = st.itemOf(change.getSyncId());
                RelayData.Message m = id == null ? null : account.message(id.intValue());
                synchronized (st) {
                    if (id != null) {
                        st.held.remove(id);
                    }
                }
                if (m == null) {
                    return Z7Result.NOT_FOUND;
                }
                synchronized (account) {
                    RelayData.Folder from = account.folderOf(m.id);
                    from.messages.remove(m);
                    RelayData.Folder trash = account.folder(RelayData.TRASH);
                    if (from != trash && trash != null) {
                        trash.messages.add(m);
                    }
                    m.version++;
                }
                RelayServer.log("mail of " + account.address + " deleted: " + m.subject);
                return Z7Result.NONE;
            }
            default:
                return Z7Result.UNSUPPORTED;
        }
    }

    /**
     * The phone uploaded a file of a mail waiting in its Outbox (content 254): once every file is
     * in, the mail is sent with them and the phone gets the item result that files it in Sent.
     * @return whether the mail went out
     */
    boolean uploaded(DeviceLink.Session s, int syncId, Map<String, byte[]> files) {
        State st = state(s, MAIL);
        SyncRecord change;
        synchronized (st) {
            change = st.outgoing.get(Integer.valueOf(syncId));
        }
        if (change == null) {
            return false;
        }
        MailMessage mail = new MailMessage((Record) change.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA));
        List<RelayData.Attachment> attachments = new ArrayList<RelayData.Attachment>();
        Bundle list = mail.getAttachments();
        for (int i = 0; i < list.size(); i++) {
            SyncAttachment a = new SyncAttachment((Record) list.get(i));
            String name = a.getFileName().substring(a.getFileName().lastIndexOf('/') + 1);
            byte[] data = files.get(name);
            if (data == null) {
                return false;
            }
            attachments.add(new RelayData.Attachment(name, contentType(name, a.getContentType()), data));
        }
        synchronized (st) {
            if (st.outgoing.remove(Integer.valueOf(syncId)) == null) {
                return false;
            }
        }
        List<RelayData.Account> touched = new ArrayList<RelayData.Account>();
        RelayData.Message sent = sendMail(s.account, mail, touched, attachments);
        synchronized (st) {
            st.held.put(Integer.valueOf(sent.id), new Held(syncId, sent.version, RelayData.SENT));
        }
        SyncChangeMessage result = new SyncChangeMessage(Z7Result.NONE);
        result.copyFrom(change);
        result.setDataType(MAIL);
        List<SyncRecord> results = new ArrayList<SyncRecord>();
        results.add(result);
        send(s, MAIL, results, true);
        if (!touched.contains(s.account)) {
            touched.add(s.account);
        }
        for (RelayData.Account a : touched) {
            push(a, MAIL, link);
        }
        return true;
    }

    /** The content type the phone gave a file, or else the one its name tells. */
    static String contentType(String name, String given) {
        if (given != null && given.length() > 0) {
            return given;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String[] types = {"txt", "text/plain", "wav", "audio/x-wav", "mp3", "audio/mpeg", "amr", "audio/amr",
                "mid", "audio/midi", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "3gp", "video/3gpp", "mp4", "video/mp4"};
        for (int i = 0; i < types.length; i += 2) {
            if (types[i].equals(ext)) {
                return types[i + 1];
            }
        }
        return "application/octet-stream";
    }

    /** The bytes of a message's file of the given name, or null. */
    static byte[] attachmentBytes(RelayData.Message m, String name) {
        for (RelayData.Attachment a : m.attachments) {
            if (a.name.equals(name.substring(name.lastIndexOf('/') + 1))) {
                return a.data;
            }
        }
        return null;
    }

    /** Sends a mail the phone put in its Outbox: filed in Sent, delivered to our recipients. */
    private RelayData.Message sendMail(RelayData.Account account, MailMessage mail, List<RelayData.Account> touched,
                                       List<RelayData.Attachment> attachments) {
        RelayData.Message sent = fromMail(account, mail);
        sent.unread = false;
        sent.attachments = attachments;
        synchronized (account) {
            account.folder(RelayData.SENT).messages.add(sent);
        }
        List<String> recipients = new ArrayList<String>();
        for (int mode = 0; mode < 3; mode++) {
            for (int i = 0; i < mail.getRecipientCount(mode); i++) {
                String address = mail.getRecipient(mode, i).getAddress();
                if (address != null && !recipients.contains(address.toLowerCase())) {
                    recipients.add(address.toLowerCase());
                }
            }
        }
        for (String address : recipients) {
            RelayData.Account to = data().findAccount(address);
            if (to == null) {
                RelayServer.log("mail from " + account.address + " to " + address + ": not a local account, dropped");
                continue;
            }
            RelayData.Message copy = new RelayData.Message(data().nextId());
            copy.from = sent.from;
            copy.to = sent.to;
            copy.cc = sent.cc;
            copy.subject = sent.subject;
            copy.body = sent.body;
            copy.date = sent.date;
            copy.unread = true;
            copy.attachments = sent.attachments;
            if (!deliver(to, copy)) {
                continue;
            }
            if (!touched.contains(to)) {
                touched.add(to);
            }
            RelayServer.log("mail from " + account.address + " delivered to " + to.address + ": " + copy.subject
                    + (copy.attachments.isEmpty() ? "" : " (" + copy.attachments.size() + " attachment(s))"));
        }
        return sent;
    }

    private RelayData.Message fromMail(RelayData.Account account, MailMessage mail) {
        RelayData.Message m = new RelayData.Message(data().nextId());
        MailAddress sender = mail.hasSender() ? mail.getSender() : null;
        m.from = sender != null && sender.getAddress() != null ? sender.getAddress() : account.address;
        m.to = addresses(mail, 0);
        m.cc = addresses(mail, 1);
        m.subject = mail.getSubject() == null ? "" : mail.getSubject();
        m.body = mail.getBody() == null ? "" : mail.getBody();
        m.date = System.currentTimeMillis();
        return m;
    }

    private static String addresses(MailMessage mail, int mode) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < mail.getRecipientCount(mode); i++) {
            String a = mail.getRecipient(mode, i).getAddress();
            if (a != null) {
                b.append(b.length() > 0 ? ", " : "").append(a);
            }
        }
        return b.toString();
    }

    RelayData.Message newMessage(RelayData.Account account, String from, String to, String subject, String body) {
        RelayData.Message m = new RelayData.Message(data().nextId());
        m.from = from;
        m.to = to;
        m.subject = subject;
        m.body = body;
        m.date = System.currentTimeMillis();
        m.unread = true;
        return m;
    }

    /**
     * Puts a new message in the account's Inbox; phones signed in to it learn of it on their next
     * sync or push, and those whose link is closed are sent a trigger message. Mail from a sender
     * the account bars is not filed: false.
     */
    boolean deliver(RelayData.Account account, RelayData.Message m) {
        synchronized (account) {
            for (String barred : account.barred) {
                if (barred.trim().equalsIgnoreCase(m.from)) {
                    RelayServer.log("mail from " + m.from + " to " + account.address + " not filed: sender barred");
                    return false;
                }
            }
            account.folder(RelayData.INBOX).messages.add(m);
        }
        link.relay.wake(account);
        return true;
    }

    /** Takes the account's "Do not deliver email from" list from a settings package that holds it. */
    static void noteBarred(RelayData.Account account, unnamed.AccountMessage settings) {
        unnamed.SettingValue list = settings.findLink(new unnamed.AttributeKey(MAIL, 0, 12));
        if (list != null && list.getValue() instanceof Bundle) {
            synchronized (account) {
                account.barred.clear();
                for (int i = 0; i < ((Bundle) list.getValue()).size(); i++) {
                    account.barred.add(String.valueOf(((Bundle) list.getValue()).get(i)));
                }
            }
            RelayServer.log("barred senders of " + account.address + ": " + account.barred);
        }
    }

    // --- calendar and contacts -----------------------------------------------------------------

    private Z7Result applyOther(DeviceLink.Session s, State st, short service, SyncRecord change) {
        if (service == CALENDAR) {
            return CalendarSync.apply(data(), s.account, st, change);
        }
        return applyContact(s.account, st, change);
    }

    /**
     * The phone's address book, uploaded to the account (service 258): its contacts join the
     * account's directory, so a search from any phone of the account finds them.
     */
    private Z7Result applyContact(RelayData.Account account, State st, SyncRecord change) {
        Object itemData = change.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA);
        Record item = itemData instanceof Record ? (Record) itemData : null;
        Integer id = st.itemOf(change.getSyncId());
        synchronized (account) {
            RelayData.Contact known = null;
            for (RelayData.Contact c : account.contacts) {
                if (id != null && c.id == id.intValue()) {
                    known = c;
                }
            }
            if (change.getUpdateType() == BaseService.UPDATE_DELETE) {
                if (known == null) {
                    return Z7Result.NOT_FOUND;
                }
                account.contacts.remove(known);
                synchronized (st) {
                    st.held.remove(id);
                }
                return Z7Result.NONE;
            }
            if (item == null) {
                return Z7Result.INVALID;
            }
            String name = second(item.get(0));
            String email = second(item.get(5));
            String phone = second(item.get(4));
            if (known == null) {
                known = new RelayData.Contact(data().nextId(), name, email, phone);
                account.contacts.add(known);
                synchronized (st) {
                    st.held.put(Integer.valueOf(known.id), new Held(change.getSyncId(), 1, 0));
                }
            } else {
                known.name = name;
                known.email = email;
                known.phone = phone;
            }
            return Z7Result.NONE;
        }
    }

    /** The first value of a contact field: its list holds (attributes, value) pairs. */
    private static String second(Object field) {
        if (field instanceof Bundle && ((Bundle) field).size() > 1 && ((Bundle) field).get(1) instanceof String) {
            return (String) ((Bundle) field).get(1);
        }
        return "";
    }

    // --- the relay's changes to a phone ----------------------------------------------------------

    /** Pushes what each signed-in account of this phone lacks (the relay's push round). */
    void pushAll() {
        for (DeviceLink.Session s : link.sessions()) {
            link.services.sendServiceStates(s);
            send(s, MAIL, new ArrayList<SyncRecord>(), false);
            send(s, CALENDAR, new ArrayList<SyncRecord>(), false);
            send(s, CONTACTS, new ArrayList<SyncRecord>(), false);
        }
    }

    /** Pushes the service's changes to every phone signed in to the account, except one. */
    void push(RelayData.Account account, short service, DeviceLink except) {
        for (DeviceLink other : link.relay.links()) {
            if (other == except) {
                continue;
            }
            DeviceLink.Session s = other.sessionFor(account);
            if (s != null) {
                other.services.sync.send(s, service, new ArrayList<SyncRecord>(), false);
            }
        }
    }

    /**
     * Sends the item results and what the phone lacks as one packet of the relay's changes. With
     * nothing to say, a packet goes out only when always is set (an answer to the phone's packet).
     */
    void send(DeviceLink.Session s, short service, List<SyncRecord> results, boolean always) {
        if (s.certificatePending) {
            return;
        }
        State st = state(s, service);
        final List<Object[]> planned = new ArrayList<Object[]>();
        SyncRequest packet = new SyncRequest(service, null, !results.isEmpty(), false);
        for (SyncRecord r : results) {
            packet.addChange(r);
        }
        synchronized (s.account) {
            synchronized (st) {
                if (service == MAIL) {
                    planMail(s.account, st, packet, planned);
                } else if (service == CALENDAR) {
                    CalendarSync.plan(data(), s.account, st, packet, planned);
                } else {
                    Services.planContacts(s.account, st, packet, planned);
                }
            }
        }
        if (packet.getChanges().isEmpty() && !always) {
            return;
        }
        final State state = st;
        synchronized (st) {
            if (!always && st.inFlightSince != 0 && System.currentTimeMillis() - st.inFlightSince < IN_FLIGHT_TIMEOUT) {
                // the last push is not answered yet; what it carried is offered again later
                return;
            }
            st.inFlightSince = System.currentTimeMillis();
        }
        synchronized (st) {
            // what the phone holds is recorded when its item results come back
            st.unconfirmed.clear();
            for (Object[] p : planned) {
                st.unconfirmed.put((Integer) p[2], p);
            }
        }
        Callback delivery = new Callback() {
            public void onResult(UniqueId id, Object token) {
                // delivered; the changes count as applied once their item results are back
                synchronized (state) {
                    if (state.unconfirmed.isEmpty()) {
                        state.inFlightSince = 0;
                    }
                }
            }

            public void onResultCode(UniqueId id, Object token, byte code) {
                RelayServer.log("sync packet refused by the phone: " + code);
                synchronized (state) {
                    state.inFlightSince = 0;
                }
            }

            public void onError(UniqueId id, Object token) {
                RelayServer.log("sync packet lost");
                synchronized (state) {
                    state.inFlightSince = 0;
                }
            }
        };
        UniqueId phone = new UniqueId(link.getDevice(), s.accountId);
        DeviceLink.Endpoint e = link.endpoint(s.serviceAddress());
        e.mux.sendData(s.accountId, phone, service, BaseService.CMD_SERVER_CHANGES, packet, delivery, packet, false,
                false, (byte) 1, false);
        RelayServer.log("sync " + service + " to " + s.account.address + " on " + link.getDevice() + ": "
                + packet.getChanges().size() + " records");
    }

    private void planMail(RelayData.Account account, State st, SyncRequest packet, List<Object[]> planned) {
        Map<Integer, Boolean> present = new HashMap<Integer, Boolean>();
        for (int kind : SYNCED_FOLDERS) {
            RelayData.Folder folder = account.folder(kind);
            for (RelayData.Message m : folder.messages) {
                Integer id = Integer.valueOf(m.id);
                present.put(id, Boolean.TRUE);
                Held h = st.held.get(id);
                if (h == null) {
                    packet.addChange(record(m.id, kind, m.version, BaseService.UPDATE_ADD, MAIL, fullMail(m, kind)));
                    planned.add(new Object[] {id, new Held(m.id, m.version, kind), Integer.valueOf(m.id)});
                } else if (h.folder != kind) {
                    // moved: the phone drops its copy and gets one in the new folder
                    packet.addChange(record(h.syncId, h.folder, m.version, BaseService.UPDATE_DELETE, MAIL, null));
                    packet.addChange(record(m.id, kind, m.version, BaseService.UPDATE_ADD, MAIL, fullMail(m, kind)));
                    planned.add(new Object[] {id, null, Integer.valueOf(h.syncId)});
                    planned.add(new Object[] {id, new Held(m.id, m.version, kind), Integer.valueOf(m.id)});
                } else if (m.version > h.version) {
                    MailMessage flags = new MailMessage();
                    flags.setUnread(m.unread);
                    flags.setFlagged(m.flagged);
                    packet.addChange(record(h.syncId, kind, m.version, BaseService.UPDATE_CHANGE, MAIL, flags));
                    planned.add(new Object[] {id, new Held(h.syncId, m.version, kind), Integer.valueOf(h.syncId)});
                }
            }
        }
        for (Iterator<Map.Entry<Integer, Held>> it = st.held.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Held> e = it.next();
            if (!present.containsKey(e.getKey())) {
                Held h = e.getValue();
                packet.addChange(record(h.syncId, h.folder, h.version + 1, BaseService.UPDATE_DELETE, MAIL, null));
                planned.add(new Object[] {e.getKey(), null, Integer.valueOf(h.syncId)});
            }
        }
    }

    /** The body as the phone counts and reads it: two bytes per character, low byte first. */
    static byte[] bodyBytes(RelayData.Message m) {
        byte[] b = new byte[m.body.length() * 2];
        for (int i = 0; i < m.body.length(); i++) {
            char c = m.body.charAt(i);
            b[2 * i] = (byte) c;
            b[2 * i + 1] = (byte) (c >> 8);
        }
        return b;
    }

    static SyncRecord record(int syncId, int folder, int version, int updateType, short service, Record itemData) {
        SyncRecord r = new SyncRecord(folder, syncId, (short) 0, (short) version, service);
        r.setUpdateType(updateType);
        if (itemData != null) {
            r.put(Z7Constants.Z7_KEY_SYNC_ITEM_DATA, itemData);
        }
        return r;
    }

    /**
     * A message as the phone's MailMessage holds it. A long body goes out cut to its first
     * PREVIEW_CHARS characters, with the body info telling the full size; the phone fetches the
     * rest on content 254 (Services.transfer) as it scrolls.
     */
    private MailMessage fullMail(RelayData.Message m, int folder) {
        MailMessage mail = new MailMessage();
        mail.setSubject(m.subject);
        if (m.body.length() > PREVIEW_CHARS) {
            mail.setBody(m.body.substring(0, PREVIEW_CHARS));
            SyncPartialData info = new SyncPartialData();
            info.setFullSize(bodyBytes(m).length);
            info.setEstSize(bodyBytes(m).length);
            mail.put(KEY_BODY_INFO, info);
        } else {
            mail.setBody(m.body);
        }
        mail.setDeliveryTime(new Date(m.date));
        mail.setUnread(m.unread);
        mail.setFlagged(m.flagged);
        mail.setSender(address(m.from));
        for (String to : split(m.to)) {
            mail.setRecipient(0, address(to));
        }
        for (String cc : split(m.cc)) {
            mail.setRecipient(1, address(cc));
        }
        if (!m.attachments.isEmpty()) {
            Bundle files = new ArrayItemList();
            for (RelayData.Attachment a : m.attachments) {
                files.add(new SyncAttachment(a.name, a.data.length, a.data.length, a.contentType));
            }
            mail.setAttachments(files);
        }
        if (m.meeting != null) {
            mail.put(KEY_MEETING, meeting(m));
        }
        return mail;
    }

    /** An invitation's meeting as the phone's calendar reads it, with its organizer (the sender). */
    private Bookmark meeting(RelayData.Message m) {
        Bookmark b = new Bookmark();
        b.put(CalendarSync.SUBJECT, m.meeting.subject);
        b.put(CalendarSync.LOCATION, m.meeting.location);
        b.put(CalendarSync.START, new Date(m.meeting.start));
        b.put(CalendarSync.END, new Date(m.meeting.end));
        b.put(CalendarSync.GLOBAL_ID, ("relay-meeting-" + m.meeting.id).getBytes());
        b.put(MEETING_STAMP, new Date(m.date));
        Record organizer = new Record();
        RelayData.Account a = data().findAccount(m.from);
        organizer.put(ORGANIZER_NAME, a != null ? a.name : m.from);
        organizer.put(ORGANIZER_ADDRESS, m.from);
        b.put(MEETING_ORGANIZER, organizer);
        return b;
    }

    private MailAddress address(String address) {
        RelayData.Account a = data().findAccount(address);
        return new MailAddress(1, address, a != null ? a.name : address, 1);
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<String>();
        if (list != null) {
            for (String s : list.split("\\s*,\\s*")) {
                if (s.trim().length() > 0) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    static Bundle list(Object... items) {
        Bundle b = new ArrayItemList();
        for (Object o : items) {
            b.add(o);
        }
        return b;
    }

    static Boolean bool(boolean b) {
        return b ? BoolValue.TRUE : BoolValue.FALSE;
    }
}
