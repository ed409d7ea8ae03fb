/*
 * Part of the relay stand-in (a desktop test server, not part of the phone client). The work the
 * relay and its connectors do for one phone link: device address, provisioning and sign-in,
 * resources, upgrade check, settings packages, directory search, and the sync of mail, calendar
 * and contacts (MailSync). Every answer is computed from RelayData and the link's sessions.
 * Content and command ids and record keys are the client's (BaseTask, ServiceBase, BaseService,
 * ConnectorResourceLoader, TaskScheduler).
 */
package relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.AccountMessage;
import unnamed.ArrayItemList;
import unnamed.BaseRequestHandler;
import unnamed.BaseTask;
import unnamed.BoolValue;
import unnamed.Bundle;
import unnamed.PacketHeader;
import unnamed.ProtocolReader;
import unnamed.Record;
import unnamed.Z7Result;
import unnamed.ServiceBase;
import unnamed.UniqueId;

final class Services {

    static final int NOTIFICATION = 0;
    static final int REQUEST = 1;
    static final int RESPONSE = 2;

    /** Error codes of the client's string table (ResultCode numbers). */
    static final int OK = 0;
    static final int NOT_FOUND = 106;
    static final int INVALID = 107;
    static final int SIGN_IN_INCORRECT = 300;
    static final int USER_NOT_FOUND = 302;

    /** Sign-in record keys (BaseTask, AccountSetupScreen, ProvisioningContentHandler). */
    static final int KEY_ERROR = 0;
    static final int KEY_TYPE = 10;
    static final int KEY_NAME = 11;
    static final int KEY_HIGH = 16;
    static final int KEY_TAIL = 17;
    static final int KEY_PASSWORD = 15;
    static final int KEY_USER = 20;
    static final int KEY_URL = 24;
    static final int KEY_VERSION = 30;
    static final int KEY_SERVER_ID = 34;
    static final int KEY_CONNECTORS = 36;
    static final int KEY_OPEN_DIRECTLY = 27;
    static final int KEY_LEVEL = 39;
    static final int KEY_RESOURCES = 42;
    static final int KEY_SERVICES = 46;
    static final int KEY_SYNC_SETTINGS = 47;
    static final int KEY_BRAND = 49;
    static final int KEY_KIND = 50;
    static final int KEY_DOMAIN = 52;
    static final int KEY_SHORT_CONNECTION = 66;
    static final int KEY_EMAIL = 1052676;
    static final int KEY_LOGIN_NAME = 12;
    static final int KEY_SYNC_ENABLED = 0x101401;

    /** High part of the addresses the relay gives phones; the tail counts them. */
    static final int DEVICE_HIGH = 0x10;

    /** Consumer mail connectors: one user name and password form (AccountSetupScreen kind 1). */
    static final short CONNECTOR_TYPE = 2;

    /** Services an account offers: mail, calendar, contacts, directory search. */
    static final short[] ACCOUNT_SERVICES = {256, 257, 258, 261};

    /** Directory search keys (TaskScheduler case 8, ContactUtil). */
    static final int SEARCH_QUERY = 0x102065;
    static final int SEARCH_MAX = 0x102067;
    static final int SEARCH_START = 0x102068;
    static final int SEARCH_RESULTS = 0x1020C8;
    static final int SEARCH_ERROR = 0x1020CB;

    private final DeviceLink link;
    final MailSync sync;

    Services(DeviceLink link) {
        this.link = link;
        this.sync = new MailSync(link);
    }

    RelayData data() {
        return link.relay.data;
    }

    Z7Result handle(DeviceLink.Endpoint e, int kind, Object ref, PacketHeader header, short contentId,
                       short commandId, InputStream is) {
        try {
            switch (contentId) {
                case 1:
                    return register(e, header, is);
                case BaseTask.CONTENT_ID:
                    return provisioning(e, kind, ref, header, commandId, read(is));
                case 6:
                    return resources(e, ref, header, read(is));
                case 7:
                    return upgrade(e, ref, header, read(is));
                case ServiceBase.CONTENT_ID:
                    return settings(e, ref, header, is);
                case 256:
                case 257:
                case 258:
                    return sync.handle(e, kind, ref, header, contentId, commandId, read(is));
                case 261:
                    return search(e, ref, header, read(is));
                case BaseRequestHandler.CONTENT_ID:
                    return transfer(e, ref, header, commandId, read(is));
                default:
                    RelayServer.log("no service for content " + contentId + " command " + commandId + " from "
                            + header.getSourceAddress());
                    if (ref != null) {
                        e.mux.sendNack(header.getDestinationAddress().getVersion(), ref, false, (byte) 24);
                    }
                    return Z7Result.NONE;
            }
        } catch (IOException ex) {
            RelayServer.log("unreadable packet on content " + contentId + ": " + ex);
            return Z7Result.READ_FAILED;
        }
    }

    static Record read(InputStream is) throws IOException {
        Object o = ProtocolReader.read(is);
        return o instanceof Record ? (Record) o : new Record();
    }

    static Record error(int code) {
        Record r = new Record();
        r.put(KEY_ERROR, new Integer(code));
        return r;
    }

    private static void reply(DeviceLink.Endpoint e, PacketHeader request, short contentId, short commandId,
                              Object ref, Object payload) {
        e.mux.sendResponse(request.getSourceAddress().getVersion(), request.getSourceAddress(), contentId, commandId,
                payload, ref);
    }

    // --- content 1: the phone registers with the relay and gets its address -------------------

    private Z7Result register(DeviceLink.Endpoint e, PacketHeader header, InputStream is) throws IOException {
        byte[] current = new byte[8];
        new DataInputStream(is).readFully(current);
        UniqueId address = new UniqueId(current, 0);
        if (address.getHigh() == 0 && address.getTail() == 0) {
            // a phone the relay has not seen: a new address of its own
            address = new UniqueId(DEVICE_HIGH, link.relay.nextDeviceNumber(), (byte) 0);
        } else if (address.getHigh() == DEVICE_HIGH) {
            // a phone coming back keeps its address, which is not given out again
            link.relay.noteDeviceNumber(address.getTail());
        }
        link.setDevice(address);
        RelayServer.log("device registered as " + link.getDevice());
        e.mux.sendData((byte) 0, link.getDevice(), (short) 1, (short) 3, new byte[0], null, null, false, true, (byte) 1,
                false);
        return Z7Result.NONE;
    }

    // --- content 2: provisioning, sign-in and sign-out ---------------------------------------

    private Z7Result provisioning(DeviceLink.Endpoint e, int kind, Object ref, PacketHeader header, short command,
                                     Record r) {
        byte accountId = header.getSourceAddress().getVersion();
        Record answer;
        switch (command) {
            case BaseTask.CMD_CONNECTORS:
                answer = connectors();
                break;
            case BaseTask.CMD_LOOKUP:
                answer = lookup(r);
                break;
            case BaseTask.CMD_REGISTER:
                answer = new Record();
                answer.put(KEY_HIGH, r.get(KEY_HIGH));
                answer.put(KEY_TAIL, r.get(KEY_TAIL));
                break;
            case BaseTask.CMD_LOGIN:
                answer = login(e, accountId, r);
                break;
            case BaseTask.CMD_LOGOUT: {
                DeviceLink.Session s = link.removeSession(accountId);
                // an account that is not signed in (a refused sign-in is cancelled this way) is out already
                RelayServer.log("signed out " + (s == null ? "account " + accountId + " (not signed in)" : s.account.address));
                answer = new Record();
                break;
            }
            case BaseTask.CMD_UPDATE_PROFILE: {
                DeviceLink.Session s = link.session(accountId);
                if (s == null) {
                    answer = error(NOT_FOUND);
                } else {
                    answer = new Record();
                    answer.put(KEY_NAME, s.account.name);
                    answer.put(KEY_EMAIL, s.account.address);
                }
                break;
            }
            case BaseTask.CMD_ADD_ISP:
                answer = new Record();
                break;
            case BaseTask.CMD_MARKETING_MAIL:
                answer = marketingMail(r.getString(1, null));
                break;
            case BaseTask.CMD_VALIDATE_URL:
                answer = validateUrl(r);
                break;
            case BaseTask.CMD_SYNC_RESET: {
                DeviceLink.Session s = link.session(accountId);
                if (s != null) {
                    sync.reset(s);
                }
                return Z7Result.NONE;
            }
            default:
                RelayServer.log("unknown provisioning command " + command);
                answer = error(INVALID);
        }
        if (kind == REQUEST) {
            reply(e, header, BaseTask.CONTENT_ID, command, ref, answer);
        } else if (ref != null) {
            e.mux.acknowledge(header.getDestinationAddress().getVersion(), header.getSourceAddress(), ref);
        }
        return Z7Result.NONE;
    }

    /** The provider list: one Record per connector of the data file. */
    private Record connectors() {
        Bundle list = new ArrayItemList();
        for (RelayData.Connector c : data().connectors) {
            Record r = new Record();
            r.put(KEY_TYPE, new Short(CONNECTOR_TYPE));
            r.put(KEY_NAME, c.name);
            r.put(KEY_LEVEL, new Integer(c.level));
            r.put(KEY_BRAND, c.brand);
            r.put(KEY_KIND, new Integer(1));
            r.put(KEY_RESOURCES, new ArrayItemList());
            Bundle servers = new ArrayItemList();
            for (String domain : c.domains) {
                Record s = new Record();
                s.put(KEY_SERVER_ID, new Integer(c.id));
                s.put(KEY_DOMAIN, domain);
                servers.add(s);
            }
            r.put(KEY_SERVICES, servers);
            list.add(r);
        }
        Record answer = new Record();
        answer.put(KEY_CONNECTORS, list);
        answer.put(KEY_OPEN_DIRECTLY, new ArrayItemList());
        return answer;
    }

    /** The service of a connector type: the mail connector's address. */
    private Record lookup(Record r) {
        short type = r.getShort(KEY_TYPE, (short) 1);
        if (data().connectors.isEmpty()) {
            return error(NOT_FOUND);
        }
        Record answer = new Record();
        answer.put(KEY_TYPE, new Short(type));
        answer.put(KEY_HIGH, new Integer(DeviceLink.CONNECTOR.getHigh()));
        answer.put(KEY_TAIL, new Integer(DeviceLink.CONNECTOR.getTail()));
        return answer;
    }

    private Record login(DeviceLink.Endpoint e, byte accountId, Record r) {
        String user = r.getString(KEY_USER, null);
        if (user == null || user.indexOf('@') < 0) {
            user = r.getString(KEY_EMAIL, r.getString(KEY_LOGIN_NAME, user));
        }
        String password = r.getString(KEY_PASSWORD, "");
        RelayData.Account account = data().findAccount(user);
        if (account == null) {
            RelayServer.log("sign-in refused: no account " + user);
            return error(USER_NOT_FOUND);
        }
        boolean relogin = password.length() == 0 && link.hasSignedIn(account);
        if (!relogin && !account.password.equals(password)) {
            RelayServer.log("sign-in refused: wrong password for " + user);
            return error(SIGN_IN_INCORRECT);
        }
        DeviceLink.Session session = new DeviceLink.Session(account, accountId);
        RelayData.Connector connector = data().connectorFor(account.address);
        // a self-signed provider: the account waits until the phone signs in again after the warning
        session.certificatePending = connector != null && connector.selfSigned && !link.certificateAccepted(account, accountId);
        link.putSession(session);
        RelayServer.log("signed in " + account.address + " as account " + accountId + " of " + link.getDevice()
                + (session.certificatePending ? ", self-signed certificate not accepted yet" : ""));
        if (r.get(KEY_NAME) != null) {
            // a new sign-in (the sign-in form names the provider; a stored account's relogin does
            // not), as from a phone that lost its storage: the phone gets every record again
            sync.reset(session);
            RelayServer.log("sync of " + account.address + " on " + link.getDevice() + " starts afresh");
        }

        UniqueId service = session.serviceAddress();
        Record answer = new Record();
        answer.put(KEY_HIGH, new Integer(service.getHigh()));
        answer.put(KEY_TAIL, new Integer(service.getTail()));
        answer.put(KEY_VERSION, new Short(accountId));
        answer.put(KEY_SHORT_CONNECTION, BoolValue.FALSE);
        Bundle services = new ArrayItemList();
        Record settings = new Record();
        for (int i = 0; i < ACCOUNT_SERVICES.length; i++) {
            services.add(new Short(ACCOUNT_SERVICES[i]));
            Record s = new Record();
            s.put(KEY_SYNC_ENABLED, BoolValue.TRUE);
            settings.put(ACCOUNT_SERVICES[i], s);
        }
        answer.put(KEY_SERVICES, services);
        answer.put(KEY_SYNC_SETTINGS, settings);
        return answer;
    }

    /** The "send me setup mail" request: a mail to the address when it is one of ours. */
    private Record marketingMail(String address) {
        RelayData.Account account = data().findAccount(address);
        if (account == null) {
            return error(NOT_FOUND);
        }
        RelayData.Message m = sync.newMessage(account, "setup@relay.example", account.address,
                "Setting up your phone", "Choose your provider on the phone and sign in with this address.");
        sync.deliver(account, m);
        return new Record();
    }

    private static Record validateUrl(Record r) {
        String url = null;
        int[] keys = r.getKeys();
        for (int i = 0; i < keys.length && url == null; i++) {
            url = r.getString(keys[i], null);
        }
        if (url == null || url.trim().length() == 0) {
            return error(INVALID);
        }
        url = url.trim();
        if (url.indexOf("://") < 0) {
            url = "https://" + url;
        }
        Record answer = new Record();
        answer.put(KEY_URL, url);
        return answer;
    }

    // --- contents 6 and 7: resources and the upgrade check -----------------------------------

    /** The relay holds no resources of its own: each one asked for is answered as not found. */
    private Z7Result resources(DeviceLink.Endpoint e, Object ref, PacketHeader header, Record r) {
        Bundle asked = (Bundle) r.get(3);
        Bundle entries = new ArrayItemList();
        for (int i = 0; asked != null && i < asked.size(); i++) {
            Record q = (Record) asked.get(i);
            Record a = new Record();
            a.put(KEY_ERROR, new Integer(NOT_FOUND));
            a.put(102, q.get(102));
            a.put(103, q.get(103));
            a.put(104, q.get(104));
            entries.add(a);
        }
        Record answer = new Record();
        answer.put(3, entries);
        reply(e, header, (short) 6, (short) 2, ref, answer);
        return Z7Result.NONE;
    }

    /** There is never a newer client: an answer without an upgrade command (key 3). */
    private Z7Result upgrade(DeviceLink.Endpoint e, Object ref, PacketHeader header, Record r) {
        RelayServer.log("upgrade check from " + r.get(3) + ": none");
        reply(e, header, (short) 7, (short) 2, ref, error(OK));
        return Z7Result.NONE;
    }

    // --- content 255: the account's settings package -------------------------------------------

    private Z7Result settings(DeviceLink.Endpoint e, Object ref, PacketHeader header, InputStream is)
            throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = is.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        byte[] bytes = buf.toByteArray();
        AccountMessage message = new AccountMessage();
        Z7Result rc = message.deserialize(new ByteArrayInputStream(bytes));
        DeviceLink.Session s = link.session(header.getSourceAddress().getVersion());
        if (s == null || Z7Result.isFlagged(rc)) {
            RelayServer.log("settings package refused (" + (s == null ? "no session" : "unreadable") + ")");
            if (ref != null) {
                e.mux.sendNack(header.getDestinationAddress().getVersion(), ref, false, (byte) 25);
            }
            return Z7Result.NONE;
        }
        synchronized (s.account) {
            s.account.settings = bytes;
            s.account.settingsCount++;
        }
        MailSync.noteBarred(s.account, message);
        RelayServer.log("settings package for " + s.account.address + ": " + message.getPropertyCount()
                + " service states, " + message.getLinkCount() + " values");
        for (int i = 0; i < message.getLinkCount(); i++) {
            unnamed.SettingValue v = message.getLink((short) i);
            RelayServer.log("setting " + v.id + "/" + v.index + "/" + v.rank + " of " + s.account.address + " = "
                    + (v.value instanceof byte[] ? ((byte[]) v.value).length + " bytes" : v.value));
        }
        if (ref != null) {
            e.mux.acknowledge(header.getDestinationAddress().getVersion(), header.getSourceAddress(), ref);
        }
        return Z7Result.NONE;
    }

    // --- content 254: chunks of mail bodies, and uploads ----------------------------------------

    /** Uploaded data per account, mail (sync id) and file name (attachments the phone posts before sending). */
    private final java.util.Map<String, ByteArrayOutputStream> uploads = new java.util.HashMap<String, ByteArrayOutputStream>();

    private Z7Result transfer(DeviceLink.Endpoint e, Object ref, PacketHeader header, short command, Record r) {
        DeviceLink.Session s = link.session(header.getSourceAddress().getVersion());
        Record params = r.getRecord(BaseRequestHandler.KEY_PARAMS);
        int offset = r.getInt(BaseRequestHandler.KEY_OFFSET, 0);
        int length = r.getInt(BaseRequestHandler.KEY_LENGTH, 0);
        short content = r.getShort(BaseRequestHandler.KEY_CONTENT, (short) 256);
        Record answer = new Record();
        answer.put(BaseRequestHandler.KEY_CONTENT, new Short(content));
        answer.put(BaseRequestHandler.KEY_OFFSET, new Integer(offset));
        if (s == null || params == null) {
            answer.put(BaseRequestHandler.KEY_ERROR, new Integer(NOT_FOUND));
        } else if (command == BaseRequestHandler.CMD_GET) {
            // a mail body, or the attachment the request names, from the offset, by the sync id
            // the phone holds the message under
            int syncId = params.getInt(MailSync.KEY_TRANSFER_SYNC_ID, 0);
            String file = params.getString(MailSync.KEY_TRANSFER_FILE_NAME, null);
            Integer id = sync.state(s, MailSync.MAIL).itemOf(syncId);
            RelayData.Message m = id == null ? null : s.account.message(id.intValue());
            byte[] body = m == null ? null : file == null ? MailSync.bodyBytes(m) : MailSync.attachmentBytes(m, file);
            if (body == null) {
                answer.put(BaseRequestHandler.KEY_ERROR, new Integer(NOT_FOUND));
            } else {
                if (file != null && offset == 0) {
                    RelayServer.log("attachment " + file + " of " + m.subject + " sent to " + s.account.address);
                }
                int from = Math.min(Math.max(offset, 0), body.length);
                int n = Math.min(length <= 0 ? body.length : length, body.length - from);
                byte[] chunk = new byte[n];
                System.arraycopy(body, from, chunk, 0, n);
                answer.put(BaseRequestHandler.KEY_LENGTH, new Integer(n));
                answer.put(BaseRequestHandler.KEY_DATA, chunk);
                answer.put(BaseRequestHandler.KEY_LAST, from + n >= body.length ? BoolValue.TRUE : BoolValue.FALSE);
                answer.put(BaseRequestHandler.KEY_FULL_SIZE, new Integer(body.length));
            }
        } else if (command == BaseRequestHandler.CMD_POST) {
            int syncId = params.getInt(MailSync.KEY_TRANSFER_SYNC_ID, 0);
            String mail = s.account.address + "/" + syncId + "/";
            String name = mail + params.getString(MailSync.KEY_TRANSFER_FILE_NAME, "upload");
            byte[] data = r.getBytes(BaseRequestHandler.KEY_DATA);
            java.util.Map<String, byte[]> files = new java.util.HashMap<String, byte[]>();
            synchronized (uploads) {
                ByteArrayOutputStream buf = uploads.get(name);
                if (buf == null || offset == 0) {
                    buf = new ByteArrayOutputStream();
                    uploads.put(name, buf);
                }
                if (data != null) {
                    buf.write(data, 0, data.length);
                }
                answer.put(BaseRequestHandler.KEY_LENGTH, new Integer(data == null ? 0 : data.length));
                answer.put(BaseRequestHandler.KEY_FULL_SIZE, new Integer(buf.size()));
                for (java.util.Map.Entry<String, ByteArrayOutputStream> f : uploads.entrySet()) {
                    if (f.getKey().startsWith(mail)) {
                        files.put(f.getKey().substring(mail.length()), f.getValue().toByteArray());
                    }
                }
            }
            answer.put(BaseRequestHandler.KEY_LAST, r.get(BaseRequestHandler.KEY_LAST) == null ? BoolValue.FALSE
                    : (Boolean) r.get(BaseRequestHandler.KEY_LAST));
            if (r.getBoolean(BaseRequestHandler.KEY_LAST, false)) {
                RelayServer.log("attachment " + name.substring(mail.length()) + " uploaded by " + s.account.address + ": "
                        + files.get(name.substring(mail.length())).length + " bytes");
                reply(e, header, BaseRequestHandler.CONTENT_ID, command, ref, answer);
                // the mail goes out once its last file is in, and takes the files along
                if (sync.uploaded(s, syncId, files)) {
                    synchronized (uploads) {
                        for (String k : files.keySet()) {
                            uploads.remove(mail + k);
                        }
                    }
                }
                return Z7Result.NONE;
            }
        }
        // cancel and resume need no more than the answer
        reply(e, header, BaseRequestHandler.CONTENT_ID, command, ref, answer);
        return Z7Result.NONE;
    }

    /**
     * The relay's settings package (content 255, command 2) telling the phone the state of each
     * service of the account: 1 for the services the connector offers. It goes out until the
     * phone acknowledges it (the phone takes it only once the account is committed).
     */
    void sendServiceStates(final DeviceLink.Session s) {
        if (s.servicesConfirmed || System.currentTimeMillis() - s.servicesSent < MailSync.IN_FLIGHT_TIMEOUT) {
            return;
        }
        AccountMessage message = new AccountMessage();
        for (int i = 0; i < ACCOUNT_SERVICES.length; i++) {
            message.setProperty(ACCOUNT_SERVICES[i], (byte) 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (Z7Result.isFlagged(message.serialize(out))) {
            return;
        }
        s.servicesSent = System.currentTimeMillis();
        unnamed.Callback delivery = new unnamed.Callback() {
            public void onResult(UniqueId id, Object token) {
                s.servicesConfirmed = true;
                RelayServer.log("service states taken by " + s.account.address + " on " + link.getDevice());
                if (s.certificatePending) {
                    sendRelogin(s);
                }
            }

            public void onResultCode(UniqueId id, Object token, byte code) {
                s.servicesSent = 0;
            }

            public void onError(UniqueId id, Object token) {
                s.servicesSent = 0;
            }
        };
        link.endpoint(s.serviceAddress()).mux.sendData(s.accountId, new UniqueId(link.getDevice(), s.accountId),
                ServiceBase.CONTENT_ID, ServiceBase.CMD_SERVER_PACKAGE, out.toByteArray(), delivery, message, false, false,
                (byte) 1, false);
    }

    /**
     * The relay's relogin command (content 2, command 23) with the certificate error: the phone
     * asks its user whether to sign in to the self-signed provider anyway.
     */
    private void sendRelogin(DeviceLink.Session s) {
        Record r = error(307);
        r.put(2, BoolValue.TRUE);
        s.certificatePresented = true;
        RelayServer.log("self-signed certificate of " + s.account.address + " presented to " + link.getDevice());
        link.endpoint(s.serviceAddress()).mux.sendData(s.accountId, new UniqueId(link.getDevice(), s.accountId),
                BaseTask.CONTENT_ID, BaseTask.CMD_RELOGIN, r, null, null, false, false, (byte) 1, false);
    }

    // --- content 261: directory search ------------------------------------------------------

    private Z7Result search(DeviceLink.Endpoint e, Object ref, PacketHeader header, Record r) {
        DeviceLink.Session s = link.session(header.getSourceAddress().getVersion());
        Record answer = new Record();
        if (s == null) {
            answer.put(SEARCH_ERROR, new Integer(NOT_FOUND));
        } else {
            String query = r.getString(SEARCH_QUERY, "").trim().toLowerCase();
            int max = r.getInt(SEARCH_MAX, 25);
            int start = r.getInt(SEARCH_START, 0);
            Bundle found = new ArrayItemList();
            int matched = 0;
            for (Object[] c : directory(s.account)) {
                String name = (String) c[0];
                String email = (String) c[1];
                if (query.length() > 0 && name.toLowerCase().indexOf(query) < 0
                        && email.toLowerCase().indexOf(query) < 0) {
                    continue;
                }
                if (matched++ < start || found.size() >= max) {
                    continue;
                }
                found.add(contactRecord(name, email, (String) c[2], (String) c[3]));
            }
            answer.put(SEARCH_RESULTS, found);
            RelayServer.log("directory search by " + s.account.address + " for '" + query + "': " + matched
                    + " found, " + found.size() + " sent");
        }
        reply(e, header, (short) 261, (short) 1, ref, answer);
        return Z7Result.NONE;
    }

    /** The account's contacts, then the other accounts of its domain: {name, e-mail, phone, phone kind}. */
    private java.util.List<Object[]> directory(RelayData.Account account) {
        java.util.List<Object[]> all = new java.util.ArrayList<Object[]>();
        java.util.Set<String> seen = new java.util.HashSet<String>();
        synchronized (account) {
            for (RelayData.Contact c : account.contacts) {
                all.add(new Object[] {c.name, c.email, c.phone, c.kind});
                seen.add(c.email.toLowerCase());
            }
        }
        String domain = account.address.substring(account.address.indexOf('@') + 1);
        for (RelayData.Account other : data().accounts.values()) {
            if (other != account && other.address.endsWith("@" + domain) && !seen.contains(other.address)) {
                all.add(new Object[] {other.name, other.address, "", ""});
            }
        }
        return all;
    }

    /**
     * Adds what the phone's address book lacks of the account's contacts to a contacts packet
     * (service 258), and deletes the ones the account no longer has.
     */
    static void planContacts(RelayData.Account account, MailSync.State st, unnamed.SyncRequest packet,
                             java.util.List<Object[]> planned) {
        java.util.Set<Integer> present = new java.util.HashSet<Integer>();
        for (RelayData.Contact c : account.contacts) {
            Integer id = Integer.valueOf(c.id);
            present.add(id);
            if (!st.held.containsKey(id)) {
                packet.addChange(MailSync.record(c.id, 0, 1, unnamed.BaseService.UPDATE_ADD, MailSync.CONTACTS,
                        contactRecord(c.name, c.email, c.phone, c.kind)));
                planned.add(new Object[] {id, new MailSync.Held(c.id, 1, 0), id});
            }
        }
        for (java.util.Map.Entry<Integer, MailSync.Held> e : st.held.entrySet()) {
            if (!present.contains(e.getKey())) {
                MailSync.Held h = e.getValue();
                packet.addChange(MailSync.record(h.syncId, 0, h.version + 1, unnamed.BaseService.UPDATE_DELETE,
                        MailSync.CONTACTS, null));
                planned.add(new Object[] {e.getKey(), null, Integer.valueOf(h.syncId)});
            }
        }
    }

    /** A contact as the client's ContactManager reads it: pairs of (attributes, value). */
    static Record contactRecord(String name, String email, String phone, String kind) {
        Record r = new Record();
        Bundle display = new ArrayItemList();
        display.add(new Record());
        display.add(name);
        r.put(0, display);
        Bundle emails = new ArrayItemList();
        Record emailType = new Record();
        Bundle emailTypes = new ArrayItemList();
        emailTypes.add("WORK");
        emailType.put(0, emailTypes);
        emails.add(emailType);
        emails.add(email);
        r.put(5, emails);
        if (phone != null && phone.length() > 0) {
            Bundle phones = new ArrayItemList();
            Record phoneType = new Record();
            Bundle phoneTypes = new ArrayItemList();
            phoneTypes.add(kind);
            phoneType.put(0, phoneTypes);
            phones.add(phoneType);
            phones.add(phone);
            r.put(4, phones);
        }
        return r;
    }
}
