/*
 * Part of the relay stand-in (a desktop test server that replaces the push relay and its mail,
 * calendar and directory connectors; not part of the phone client). Holds the state the relay
 * serves: connectors, accounts with their folders, messages, calendar items and directory
 * entries, read from a small text file (see accounts.txt beside this file) and kept in memory.
 */
package relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class RelayData {

    /**
     * Folder kinds as the client's mail store numbers its system folders (1 Inbox, 2 Outbox,
     * 4 Drafts, 5 Sent); the server keeps no Outbox, and a trash folder is an ordinary user
     * folder (kind 0) to the client.
     */
    public static final int INBOX = 1;
    public static final int DRAFTS = 4;
    public static final int SENT = 5;
    public static final int TRASH = 0;

    public static final class Connector {
        public final int id;
        public final String name;
        public final String brand;
        public final List<String> domains = new ArrayList<String>();
        /** The provider presents a self-signed certificate: its accounts sign in once the phone accepts it. */
        public boolean selfSigned;
        /** The provider list it shows in: 1 the first, 2 and up under "More Email Providers". */
        public int level;

        Connector(int id, String name, String brand) {
            this.id = id;
            this.name = name;
            this.brand = brand;
        }
    }

    public static final class Message {
        public final int id;
        public String from;
        public String to;
        public String cc = "";
        public String subject;
        public String body;
        public long date;
        public boolean unread;
        public boolean flagged;
        /** Raised on every change, so each phone can tell what it has not seen. */
        public int version = 1;
        /** The files sent with the message, and the meeting an invitation is for (or null). */
        public List<Attachment> attachments = new ArrayList<Attachment>();
        public Event meeting;

        public Message(int id) {
            this.id = id;
        }
    }

    public static final class Folder {
        public final int id;
        public final String name;
        public final int kind;
        public final List<Message> messages = new ArrayList<Message>();

        Folder(int id, String name, int kind) {
            this.id = id;
            this.name = name;
            this.kind = kind;
        }
    }

    public static final class Event {
        public final int id;
        public String subject;
        public long start;
        public long end;
        public String location;
        public String body = "";
        /** Minutes before the start the phone reminds of it, or -1 for no reminder. */
        public int reminder = -1;
        /** "Show time as" in the client's codes: 2 free, 0 busy, 1 out of office, 3 tentative. */
        public int showAs;
        /** Addresses of the people invited; a meeting has some. */
        public List<String> attendees = new ArrayList<String>();
        public int version = 1;

        public Event(int id) {
            this.id = id;
        }
    }

    public static final class Contact {
        public final int id;
        public String name;
        public String email;
        public String phone;
        /** The kind of the phone number as the client types it: CELL, WORK or HOME. */
        public String kind = "WORK";

        public Contact(int id, String name, String email, String phone) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.phone = phone;
        }
    }

    public static final class Account {
        public final int index;
        public final String address;
        public final String password;
        public final String name;
        public final List<Folder> folders = new ArrayList<Folder>();
        public final List<Event> events = new ArrayList<Event>();
        public final List<Contact> contacts = new ArrayList<Contact>();
        /** The last settings package the client sent for this account (raw bytes), or null. */
        public byte[] settings;
        /** Number of settings packages received. */
        public int settingsCount;
        /** The phone's "Do not deliver email from" list: mail from these is not filed. */
        public List<String> barred = new ArrayList<String>();

        Account(int index, String address, String password, String name) {
            this.index = index;
            this.address = address;
            this.password = password;
            this.name = name;
        }

        public Folder folder(int kind) {
            for (Folder f : folders) {
                if (f.kind == kind) {
                    return f;
                }
            }
            return null;
        }

        public Folder folderById(int id) {
            for (Folder f : folders) {
                if (f.id == id) {
                    return f;
                }
            }
            return null;
        }

        /** @return the folder holding the message, or null */
        public Folder folderOf(int messageId) {
            for (Folder f : folders) {
                for (Message m : f.messages) {
                    if (m.id == messageId) {
                        return f;
                    }
                }
            }
            return null;
        }

        public Message message(int messageId) {
            Folder f = folderOf(messageId);
            if (f != null) {
                for (Message m : f.messages) {
                    if (m.id == messageId) {
                        return m;
                    }
                }
            }
            return null;
        }
    }

    /** The data file's words for "show time as", at the client's codes 0 to 3. */
    private static final List<String> SHOW_AS = java.util.Arrays.asList("busy", "away", "free", "tentative");

    public final List<Connector> connectors = new ArrayList<Connector>();
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private int nextId = 1;

    public synchronized int nextId() {
        return nextId++;
    }

    public static RelayData load(String file) throws IOException {
        return load(Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8));
    }

    public static RelayData loadResource(String name) throws IOException {
        return load(new InputStreamReader(RelayData.class.getResourceAsStream(name), StandardCharsets.UTF_8));
    }

    public static RelayData load(Reader source) throws IOException {
        RelayData data = new RelayData();
        BufferedReader in = new BufferedReader(source);
        String line;
        int lineNo = 0;
        try {
            while ((line = in.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s*\\|\\s*", -1);
                data.add(f, lineNo);
            }
        } finally {
            in.close();
        }
        return data;
    }

    private void add(String[] f, int lineNo) throws IOException {
        try {
            if ("connector".equals(f[0])) {
                Connector c = new Connector(connectors.size() + 1, f[1], f[2]);
                for (String d : f[3].split("\\s*,\\s*")) {
                    c.domains.add(d.toLowerCase());
                }
                c.selfSigned = f.length > 4 && "self-signed".equalsIgnoreCase(f[4]);
                c.level = f.length > 5 ? Integer.parseInt(f[5]) : 1;
                connectors.add(c);
            } else if ("account".equals(f[0])) {
                Account a = new Account(accounts.size() + 1, f[1].toLowerCase(), f[2], f[3]);
                a.folders.add(new Folder(nextId(), "Inbox", INBOX));
                a.folders.add(new Folder(nextId(), "Sent", SENT));
                a.folders.add(new Folder(nextId(), "Drafts", DRAFTS));
                a.folders.add(new Folder(nextId(), "Trash", TRASH));
                accounts.put(a.address, a);
            } else if ("mail".equals(f[0])) {
                Account a = account(f[1], lineNo);
                Folder folder = null;
                for (Folder candidate : a.folders) {
                    if (candidate.name.equalsIgnoreCase(f[2])) {
                        folder = candidate;
                    }
                }
                if (folder == null) {
                    throw new IOException("line " + lineNo + ": unknown folder " + f[2]);
                }
                Message m = new Message(nextId());
                m.from = f[3];
                m.to = f[4];
                m.subject = f[5];
                m.date = parseDate(f[6]);
                m.unread = "unread".equalsIgnoreCase(f[7]);
                m.body = f[8].replace("\\n", "\n");
                folder.messages.add(m);
            } else if ("event".equals(f[0])) {
                Account a = account(f[1], lineNo);
                Event e = new Event(nextId());
                e.subject = f[2];
                e.start = parseDate(f[3]);
                e.end = parseDate(f[4]);
                e.location = f[5];
                e.reminder = f.length > 6 && f[6].matches("\\d+") ? Integer.parseInt(f[6]) : -1;
                e.showAs = f.length > 7 ? Math.max(0, SHOW_AS.indexOf(f[7].toLowerCase())) : 0;
                for (String address : (f.length > 8 ? f[8] : "").split("\\s*,\\s*")) {
                    if (address.length() > 0) {
                        e.attendees.add(address.toLowerCase());
                    }
                }
                a.events.add(e);
            } else if ("contact".equals(f[0])) {
                Contact c = new Contact(nextId(), f[2], f[3], f[4]);
                if (f.length > 5 && f[5].length() > 0) {
                    c.kind = "mobile".equalsIgnoreCase(f[5]) ? "CELL" : f[5].toUpperCase();
                }
                account(f[1], lineNo).contacts.add(c);
            } else if ("invite".equals(f[0])) {
                invite(account(f[1], lineNo), account(f[2], lineNo), f[3], parseDate(f[4]), parseDate(f[5]), f[6]);
            } else {
                throw new IOException("line " + lineNo + ": unknown entry " + f[0]);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("line " + lineNo + ": too few fields");
        } catch (ParseException e) {
            throw new IOException("line " + lineNo + ": bad date " + e.getMessage());
        }
    }

    private Account account(String address, int lineNo) throws IOException {
        Account a = accounts.get(address.toLowerCase());
        if (a == null) {
            throw new IOException("line " + lineNo + ": no account " + address);
        }
        return a;
    }

    public synchronized Account findAccount(String address) {
        return address == null ? null : accounts.get(address.trim().toLowerCase());
    }

    public synchronized Account accountByIndex(int index) {
        for (Account a : accounts.values()) {
            if (a.index == index) {
                return a;
            }
        }
        return null;
    }

    /** @return the connector serving the address's domain, or null */
    public synchronized Connector connectorFor(String address) {
        int at = address == null ? -1 : address.indexOf('@');
        if (at < 0) {
            return null;
        }
        String domain = address.substring(at + 1).trim().toLowerCase();
        for (Connector c : connectors) {
            if (c.domains.contains(domain)) {
                return c;
            }
        }
        return null;
    }

    static long parseDate(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text).getTime();
    }

    // --- mail side: attachments and meeting invitations ------------------------------------------

    /** A file sent with a message: its name, content type and bytes. */
    public static final class Attachment {
        public final String name;
        public final String contentType;
        public final byte[] data;

        public Attachment(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** An invitation from the organizer, filed in the invitee's Inbox with its meeting. */
    private void invite(Account organizer, Account invitee, String subject, long start, long end, String location) {
        Event e = new Event(nextId());
        e.subject = subject;
        e.start = start;
        e.end = end;
        e.location = location;
        Message m = new Message(nextId());
        m.from = organizer.address;
        m.to = invitee.address;
        m.subject = subject;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        m.body = "Meeting request from " + organizer.name + "\nWhen: " + format.format(start) + " - "
                + format.format(end) + " UTC\nWhere: " + location;
        m.date = System.currentTimeMillis();
        m.unread = true;
        m.meeting = e;
        invitee.folder(INBOX).messages.add(m);
    }
}
