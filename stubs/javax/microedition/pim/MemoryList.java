/*
 * Part of the JSR-75 PIM stand-in (not a JSR-75 type): the in-memory lists behind
 * PIM.openPIMList. A Store holds the committed items of one list type; each opened list is a view
 * of it.
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

abstract class MemoryList implements PIMList {

    /** The committed items of one list type: entry key -> field values. */
    static final class Store {
        final LinkedHashMap<Object, Map<Integer, List<MemoryItem.Value>>> entries =
                new LinkedHashMap<Object, Map<Integer, List<MemoryItem.Value>>>();
        int nextUid = 1;
    }

    private final Store store;
    private final int mode;
    private final int uidField;
    private final Map<Integer, String> labels;
    private final Map<Integer, Integer> arraySizes = new HashMap<Integer, Integer>();
    private boolean closed;

    MemoryList(Store store, int mode, int uidField, Map<Integer, String> labels) {
        this.store = store;
        this.mode = mode;
        this.uidField = uidField;
        this.labels = labels;
    }

    abstract MemoryItem newItem();

    public boolean isSupportedField(int field) {
        return labels.containsKey(Integer.valueOf(field));
    }

    public String getFieldLabel(int field) {
        String label = labels.get(Integer.valueOf(field));
        if (label == null) {
            throw new IllegalArgumentException("field " + field + " is not supported");
        }
        return label;
    }

    public int stringArraySize(int field) {
        Integer size = arraySizes.get(Integer.valueOf(field));
        if (size == null) {
            throw new IllegalArgumentException("field " + field + " is not a string array");
        }
        return size.intValue();
    }

    void setArraySize(int field, int size) {
        arraySizes.put(Integer.valueOf(field), Integer.valueOf(size));
    }

    public Enumeration items() throws PIMException {
        checkReadable();
        return select(null, null);
    }

    public Enumeration items(String matchingValue) {
        if (matchingValue == null) {
            throw new NullPointerException();
        }
        return select(matchingValue.toLowerCase(), null);
    }

    public Enumeration items(PIMItem matchingItem) throws PIMException {
        checkReadable();
        if (!(matchingItem instanceof MemoryItem)) {
            throw new IllegalArgumentException("item of another list");
        }
        return select(null, ((MemoryItem) matchingItem).fields);
    }

    public void close() throws PIMException {
        if (closed) {
            throw new PIMException("list already closed");
        }
        closed = true;
    }

    /** Copies of the stored items that match the text or the template (both null: all). */
    private Enumeration select(String text, Map<Integer, List<MemoryItem.Value>> template) {
        Vector<MemoryItem> found = new Vector<MemoryItem>();
        synchronized (store) {
            for (Map.Entry<Object, Map<Integer, List<MemoryItem.Value>>> e : store.entries.entrySet()) {
                Map<Integer, List<MemoryItem.Value>> fields = e.getValue();
                if ((text == null || containsText(fields, text)) && (template == null || matches(fields, template))) {
                    MemoryItem item = newItem();
                    item.fields = MemoryItem.copy(fields);
                    item.entry = e.getKey();
                    found.addElement(item);
                }
            }
        }
        return found.elements();
    }

    private static boolean containsText(Map<Integer, List<MemoryItem.Value>> fields, String text) {
        for (List<MemoryItem.Value> values : fields.values()) {
            for (MemoryItem.Value v : values) {
                if (v.value instanceof String && ((String) v.value).toLowerCase().indexOf(text) != -1) {
                    return true;
                }
                if (v.value instanceof String[]) {
                    String[] parts = (String[]) v.value;
                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i] != null && parts[i].toLowerCase().indexOf(text) != -1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean matches(Map<Integer, List<MemoryItem.Value>> fields,
            Map<Integer, List<MemoryItem.Value>> template) {
        for (Map.Entry<Integer, List<MemoryItem.Value>> t : template.entrySet()) {
            List<MemoryItem.Value> have = fields.get(t.getKey());
            for (MemoryItem.Value wanted : t.getValue()) {
                boolean hit = false;
                if (have != null) {
                    for (Iterator<MemoryItem.Value> it = have.iterator(); it.hasNext() && !hit;) {
                        hit = valueMatches(it.next().value, wanted.value);
                    }
                }
                if (!hit) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean valueMatches(Object have, Object wanted) {
        if (wanted instanceof String) {
            return have instanceof String
                    && ((String) have).toLowerCase().indexOf(((String) wanted).toLowerCase()) != -1;
        }
        if (wanted instanceof String[]) {
            if (!(have instanceof String[])) {
                return false;
            }
            String[] h = (String[]) have;
            String[] w = (String[]) wanted;
            for (int i = 0; i < w.length; i++) {
                if (w[i] != null && (i >= h.length || h[i] == null
                        || h[i].toLowerCase().indexOf(w[i].toLowerCase()) == -1)) {
                    return false;
                }
            }
            return true;
        }
        return wanted.equals(have);
    }

    void checkField(int field) {
        if (!isSupportedField(field)) {
            throw new IllegalArgumentException("field " + field + " is not supported");
        }
    }

    private void checkReadable() throws PIMException {
        if (closed) {
            throw new PIMException("list closed");
        }
        if (mode == PIM.WRITE_ONLY) {
            throw new SecurityException("list opened write-only");
        }
    }

    private void checkWritable() throws PIMException {
        if (closed) {
            throw new PIMException("list closed");
        }
        if (mode == PIM.READ_ONLY) {
            throw new SecurityException("list opened read-only");
        }
    }

    /** Stores the item: a new one is added and gets a UID, a stored one is replaced. */
    void commit(MemoryItem item) throws PIMException {
        checkWritable();
        synchronized (store) {
            if (item.entry == null || !store.entries.containsKey(item.entry)) {
                item.entry = new Object();
                if (item.countValues(uidField) == 0) {
                    List<MemoryItem.Value> uid = new ArrayList<MemoryItem.Value>();
                    uid.add(new MemoryItem.Value(PIMItem.ATTR_NONE, String.valueOf(store.nextUid++)));
                    item.fields.put(Integer.valueOf(uidField), uid);
                }
            }
            store.entries.put(item.entry, MemoryItem.copy(item.fields));
        }
    }

    void remove(PIMItem item) throws PIMException {
        checkWritable();
        if (item == null) {
            throw new NullPointerException();
        }
        synchronized (store) {
            Object entry = item instanceof MemoryItem ? ((MemoryItem) item).entry : null;
            if (entry == null || store.entries.remove(entry) == null) {
                throw new PIMException("item is not in the list");
            }
        }
        ((MemoryItem) item).entry = null;
    }

    static final class Contacts extends MemoryList implements ContactList {
        private static final Map<Integer, String> LABELS = new HashMap<Integer, String>();
        static {
            LABELS.put(Integer.valueOf(Contact.EMAIL), "E-mail");
            LABELS.put(Integer.valueOf(Contact.FORMATTED_NAME), "Formatted name");
            LABELS.put(Integer.valueOf(Contact.NAME), "Name");
            LABELS.put(Integer.valueOf(Contact.TEL), "Tel");
            LABELS.put(Integer.valueOf(Contact.UID), "UID");
        }

        Contacts(Store store, int mode) {
            super(store, mode, Contact.UID, LABELS);
            // family, given, other, prefix, suffix
            setArraySize(Contact.NAME, 5);
        }

        MemoryItem newItem() {
            return new MemoryItem.ContactItem(this);
        }

        public Contact createContact() {
            return (Contact) newItem();
        }

        public void removeContact(Contact contact) throws PIMException {
            remove(contact);
        }
    }

    static final class Events extends MemoryList implements EventList {
        private static final Map<Integer, String> LABELS = new HashMap<Integer, String>();
        static {
            LABELS.put(Integer.valueOf(Event.ALARM), "Alarm");
            LABELS.put(Integer.valueOf(Event.END), "End");
            LABELS.put(Integer.valueOf(Event.LOCATION), "Location");
            LABELS.put(Integer.valueOf(Event.NOTE), "Note");
            LABELS.put(Integer.valueOf(Event.START), "Start");
            LABELS.put(Integer.valueOf(Event.SUMMARY), "Summary");
            LABELS.put(Integer.valueOf(Event.UID), "UID");
        }

        Events(Store store, int mode) {
            super(store, mode, Event.UID, LABELS);
        }

        MemoryItem newItem() {
            return new MemoryItem.EventItem(this);
        }

        public Event createEvent() {
            return (Event) newItem();
        }

        public void removeEvent(Event event) throws PIMException {
            remove(event);
        }
    }
}
