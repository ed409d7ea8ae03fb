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

import unnamed.BaseService;
import unnamed.Bookmark;
import unnamed.Record;
import unnamed.ResultCode2;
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

    /** Events have no folders; the phone's calendar store files them all under folder 0. */
    static final int FOLDER = 0;

    private CalendarSync() {
    }

    static ResultCode2 apply(RelayData data, RelayData.Account account, MailSync.State st, SyncRecord change) {
        Object itemData = change.get(Z7Constants.Z7_KEY_SYNC_ITEM_DATA);
        Record item = itemData instanceof Record ? (Record) itemData : null;
        synchronized (account) {
            switch (change.getUpdateType()) {
                case BaseService.UPDATE_ADD: {
                    if (item == null || item.getDate(START) == null) {
                        return ResultCode2.INVALID;
                    }
                    RelayData.Event e = new RelayData.Event(data.nextId());
                    copy(item, e);
                    account.events.add(e);
                    synchronized (st) {
                        st.held.put(Integer.valueOf(e.id), new MailSync.Held(change.getSyncId(), e.version, FOLDER));
                    }
                    return ResultCode2.NONE;
                }
                case BaseService.UPDATE_CHANGE: {
                    Integer id = st.itemOf(change.getSyncId());
                    RelayData.Event e = id == null ? null : find(account, id.intValue());
                    if (e == null || item == null) {
                        return ResultCode2.NOT_FOUND;
                    }
                    copy(item, e);
                    e.version++;
                    synchronized (st) {
                        st.held.get(id).version = e.version;
                    }
                    return ResultCode2.NONE;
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
                        return ResultCode2.NOT_FOUND;
                    }
                    account.events.remove(e);
                    return ResultCode2.NONE;
                }
                default:
                    return ResultCode2.UNSUPPORTED;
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
    }

    /** Adds what the phone lacks of the account's calendar to the packet. */
    static void plan(RelayData.Account account, MailSync.State st, SyncRequest packet, List<Object[]> planned) {
        Map<Integer, Boolean> present = new HashMap<Integer, Boolean>();
        for (RelayData.Event e : account.events) {
            Integer id = Integer.valueOf(e.id);
            present.put(id, Boolean.TRUE);
            MailSync.Held h = st.held.get(id);
            if (h == null) {
                packet.addChange(MailSync.record(e.id, FOLDER, e.version, BaseService.UPDATE_ADD, MailSync.CALENDAR, event(e)));
                planned.add(new Object[] {id, new MailSync.Held(e.id, e.version, FOLDER), Integer.valueOf(e.id)});
            } else if (e.version > h.version) {
                packet.addChange(MailSync.record(h.syncId, FOLDER, e.version, BaseService.UPDATE_CHANGE, MailSync.CALENDAR, event(e)));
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

    private static Bookmark event(RelayData.Event e) {
        Bookmark b = new Bookmark();
        b.put(SUBJECT, e.subject);
        b.put(LOCATION, e.location == null ? "" : e.location);
        if (e.body != null && e.body.length() > 0) {
            b.put(BODY, e.body);
        }
        b.put(START, new Date(e.start));
        b.put(END, new Date(e.end));
        b.put(GLOBAL_ID, ("relay-event-" + e.id).getBytes());
        return b;
    }
}
