/*
 * Part of the relay stand-in (a desktop test server, not part of the phone client). The calendar
 * connector of an account (service 257): the account's events as the phone's calendar store
 * holds them (Bookmark records with CalendarManager's keys), and the phone's own changes to them.
 */
package relay;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.ArrayItemList;
import unnamed.BaseService;
import unnamed.Bookmark;
import unnamed.Bundle;
import unnamed.Record;
import unnamed.Z7Result;
import unnamed.SyncRecord;
import unnamed.SyncRequest;
import unnamed.Z7Constants;

final class CalendarSync {

    static final int SUBJECT = 0x101C01;
    static final int BODY = 0x101C02;
    static final int LOCATION = 0x101C04;
    static final int START = 0x101C05;
    static final int GLOBAL_ID = 0x101C13;
    static final int END = 0x101C1D;
    /** 1 when shown as tentative; otherwise BUSY_STATUS holds the "show time as" code. */
    static final int FREE_BUSY = 0x101C09;
    static final int BUSY_STATUS = 0x101C0A;
    static final int REMINDER = 0x101C0B;
    static final int REMINDER_BEFORE = 0x101C0C;
    static final int ORGANIZER = 0x101C10;
    static final int ATTENDEES = 0x101C11;
    /** A person of a meeting (UserSettings): name and address. */
    static final int PERSON_NAME = 0x101CC8;
    static final int PERSON_ADDRESS = 0x101CC9;

    /** Events have no folders; the phone's calendar store files them all under folder 0. */
    static final int FOLDER = 0;

    private CalendarSync() {
    }

    static Z7Result apply(RelayData data, RelayData.Account account, MailSync.State st, SyncRecord change) {
        Object itemData = change.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA);
        Record item = itemData instanceof Record ? (Record) itemData : null;
        synchronized (account) {
            switch (change.getUpdateType()) {
                case BaseService.UPDATE_ADD: {
                    if (item == null || item.getDate(START) == null) {
                        return Z7Result.INVALID;
                    }
                    RelayData.Event e = new RelayData.Event(data.nextId());
                    copy(item, e);
                    account.events.add(e);
                    RelayServer.log("calendar add for " + account.address + ": " + e.subject);
                    synchronized (st) {
                        st.held.put(Integer.valueOf(e.id), new MailSync.Held(change.getSyncId(), e.version, FOLDER));
                    }
                    return Z7Result.NONE;
                }
                case BaseService.UPDATE_CHANGE: {
                    Integer id = st.itemOf(change.getSyncId());
                    RelayData.Event e = id == null ? null : find(account, id.intValue());
                    if (e == null || item == null) {
                        return Z7Result.NOT_FOUND;
                    }
                    copy(item, e);
                    e.version++;
                    RelayServer.log("calendar change for " + account.address + ": " + e.subject);
                    synchronized (st) {
                        st.held.get(id).version = e.version;
                    }
                    return Z7Result.NONE;
                }
                case BaseService.UPDATE_DELETE: {
                    Integer id = st.itemOf(change.getSyncId());
                    RelayData.Event e = id == null ? null : find(account, id.intValue());
                    synchronized (st) {
                        if (id != null) {
                            st.held.remove(id);
                        }
                    }
                    if (e == null) {
                        return Z7Result.NOT_FOUND;
                    }
                    account.events.remove(e);
                    RelayServer.log("calendar delete for " + account.address + ": " + e.subject);
                    return Z7Result.NONE;
                }
                default:
                    return Z7Result.UNSUPPORTED;
            }
        }
    }

    private static RelayData.Event find(RelayData.Account account, int id) {
        for (RelayData.Event e : account.events) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    private static void copy(Record item, RelayData.Event e) {
        if (item.getString(SUBJECT, null) != null) {
            e.subject = item.getString(SUBJECT, null);
        }
        if (item.getString(LOCATION, null) != null) {
            e.location = item.getString(LOCATION, null);
        }
        if (item.getString(BODY, null) != null) {
            e.body = item.getString(BODY, null);
        }
        if (item.getDate(START) != null) {
            e.start = item.getDate(START).getTime();
        }
        e.end = item.getDate(END) != null ? item.getDate(END).getTime() : Math.max(e.end, e.start);
        if (item.containsKey(REMINDER)) {
            e.reminder = item.getBoolean(REMINDER, false) ? item.getInt(REMINDER_BEFORE, 15) : -1;
        }
        if (item.getInt(FREE_BUSY, 0) == 1) {
            e.showAs = 3;
        } else if (item.containsKey(BUSY_STATUS)) {
            e.showAs = item.getInt(BUSY_STATUS, 0);
        }
    }

    /** Adds what the phone lacks of the account's calendar to the packet. */
    static void plan(RelayData data, RelayData.Account account, MailSync.State st, SyncRequest packet, List<Object[]> planned) {
        Map<Integer, Boolean> present = new HashMap<Integer, Boolean>();
        for (RelayData.Event e : account.events) {
            Integer id = Integer.valueOf(e.id);
            present.put(id, Boolean.TRUE);
            MailSync.Held h = st.held.get(id);
            if (h == null) {
                packet.addChange(MailSync.record(e.id, FOLDER, e.version, BaseService.UPDATE_ADD, MailSync.CALENDAR, event(data, account, e)));
                planned.add(new Object[] {id, new MailSync.Held(e.id, e.version, FOLDER), Integer.valueOf(e.id)});
            } else if (e.version > h.version) {
                packet.addChange(MailSync.record(h.syncId, FOLDER, e.version, BaseService.UPDATE_CHANGE, MailSync.CALENDAR, event(data, account, e)));
                planned.add(new Object[] {id, new MailSync.Held(h.syncId, e.version, FOLDER), Integer.valueOf(h.syncId)});
            }
        }
        for (Iterator<Map.Entry<Integer, MailSync.Held>> it = st.held.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, MailSync.Held> entry = it.next();
            if (!present.containsKey(entry.getKey())) {
                MailSync.Held h = entry.getValue();
                packet.addChange(MailSync.record(h.syncId, FOLDER, h.version + 1, BaseService.UPDATE_DELETE, MailSync.CALENDAR, null));
                planned.add(new Object[] {entry.getKey(), null, Integer.valueOf(h.syncId)});
            }
        }
    }

    private static Bookmark event(RelayData data, RelayData.Account account, RelayData.Event e) {
        Bookmark b = new Bookmark();
        b.put(SUBJECT, e.subject);
        b.put(LOCATION, e.location == null ? "" : e.location);
        if (e.body != null && e.body.length() > 0) {
            b.put(BODY, e.body);
        }
        b.put(START, new Date(e.start));
        b.put(END, new Date(e.end));
        b.put(GLOBAL_ID, ("relay-event-" + e.id).getBytes());
        // as the client's editor stores "show time as": tentative as FREE_BUSY 1, the rest in BUSY_STATUS
        b.put(FREE_BUSY, Integer.valueOf(e.showAs == 3 ? 1 : 0));
        if (e.showAs != 3) {
            b.put(BUSY_STATUS, Integer.valueOf(e.showAs));
        }
        b.put(REMINDER, MailSync.bool(e.reminder >= 0));
        if (e.reminder >= 0) {
            b.put(REMINDER_BEFORE, Integer.valueOf(e.reminder));
        }
        if (!e.attendees.isEmpty()) {
            b.put(ORGANIZER, person(data, account.address));
            Bundle people = new ArrayItemList();
            for (String address : e.attendees) {
                people.add(person(data, address));
            }
            b.put(ATTENDEES, people);
        }
        return b;
    }

    /** A person of a meeting; an address of the relay's accounts gets the account's name. */
    private static Record person(RelayData data, String address) {
        RelayData.Account a = data.findAccount(address);
        Record r = new Record();
        r.put(PERSON_NAME, a != null ? a.name : address);
        r.put(PERSON_ADDRESS, address);
        return r;
    }
}
