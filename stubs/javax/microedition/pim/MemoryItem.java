/*
 * Part of the JSR-75 PIM stand-in (not a JSR-75 type): an item of a MemoryList, a map of field ->
 * values. Changes stay on the item until commit() stores them in the list.
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class MemoryItem implements PIMItem {

    static final class Value {
        final int attributes;
        final Object value;

        Value(int attributes, Object value) {
            this.attributes = attributes;
            this.value = value;
        }
    }

    private final MemoryList list;
    /** Key of the stored entry this item was read from or committed to; null while new. */
    Object entry;
    Map<Integer, List<Value>> fields = new LinkedHashMap<Integer, List<Value>>();

    MemoryItem(MemoryList list) {
        this.list = list;
    }

    static Map<Integer, List<Value>> copy(Map<Integer, List<Value>> from) {
        Map<Integer, List<Value>> to = new LinkedHashMap<Integer, List<Value>>();
        for (Map.Entry<Integer, List<Value>> e : from.entrySet()) {
            List<Value> values = new ArrayList<Value>();
            for (Value v : e.getValue()) {
                Object o = v.value instanceof String[] ? ((String[]) v.value).clone() : v.value;
                values.add(new Value(v.attributes, o));
            }
            to.put(e.getKey(), values);
        }
        return to;
    }

    public void commit() throws PIMException {
        list.commit(this);
    }

    public int countValues(int field) {
        List<Value> values = fields.get(Integer.valueOf(field));
        return values == null ? 0 : values.size();
    }

    private Value get(int field, int index) {
        List<Value> values = fields.get(Integer.valueOf(field));
        if (values == null || index < 0 || index >= values.size()) {
            throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
        }
        return values.get(index);
    }

    private void add(int field, int attributes, Object value) {
        list.checkField(field);
        if (value == null) {
            throw new NullPointerException();
        }
        List<Value> values = fields.get(Integer.valueOf(field));
        if (values == null) {
            values = new ArrayList<Value>();
            fields.put(Integer.valueOf(field), values);
        }
        values.add(new Value(attributes, value));
    }

    private void set(int field, int index, int attributes, Object value) {
        get(field, index);
        if (value == null) {
            throw new NullPointerException();
        }
        fields.get(Integer.valueOf(field)).set(index, new Value(attributes, value));
    }

    public int getAttributes(int field, int index) {
        return get(field, index).attributes;
    }

    public String getString(int field, int index) {
        return (String) get(field, index).value;
    }

    public void addString(int field, int attributes, String value) {
        add(field, attributes, value);
    }

    public void setString(int field, int index, int attributes, String value) {
        set(field, index, attributes, value);
    }

    public String[] getStringArray(int field, int index) {
        return ((String[]) get(field, index).value).clone();
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, attributes, value.clone());
    }

    public void setStringArray(int field, int index, int attributes, String[] value) {
        set(field, index, attributes, value.clone());
    }

    public long getDate(int field, int index) {
        return ((Long) get(field, index).value).longValue();
    }

    public void addDate(int field, int attributes, long value) {
        add(field, attributes, Long.valueOf(value));
    }

    public void addInt(int field, int attributes, int value) {
        add(field, attributes, Integer.valueOf(value));
    }

    static final class ContactItem extends MemoryItem implements Contact {
        ContactItem(MemoryList list) {
            super(list);
        }
    }

    static final class EventItem extends MemoryItem implements Event {
        EventItem(MemoryList list) {
            super(list);
        }
    }
}
