package unnamed;

import java.util.Vector;

/**
 * A map from object keys to object values that keeps its entries in insertion order, so they can
 * also be read by position.
 */
public final class PairTable {

	private final Vector keys;
	private final Vector values;

	public PairTable() {
		this(10);
	}

	public PairTable(int capacity) {
		keys = new Vector(capacity);
		values = new Vector(capacity);
	}

	public final int size() {
		return keys.size();
	}

	public final boolean isEmpty() {
		return keys.isEmpty();
	}

	public final boolean containsKey(Object key) {
		return keys.indexOf(key) != -1;
	}

	public final Object get(Object key) {
		int index = keys.indexOf(key);
		return index == -1 ? null : values.elementAt(index);
	}

	/**
	 * Replaces the value of a key already held, keeping its position, or appends a new entry.
	 * Returns the value replaced, or null.
	 */
	public final Object put(Object key, Object value) {
		int index = keys.indexOf(key);
		if (index != -1) {
			Object old = values.elementAt(index);
			values.setElementAt(value, index);
			return old;
		}
		keys.addElement(key);
		values.addElement(value);
		return null;
	}

	public final Object remove(Object key) {
		int index = keys.indexOf(key);
		return index == -1 ? null : removeAt(index);
	}

	public final Object keyAt(int index) {
		return keys.elementAt(index);
	}

	public final Object valueAt(int index) {
		return values.elementAt(index);
	}

	/**
	 * Removes the entry at index and returns its value.
	 */
	public final Object removeAt(int index) {
		Object old = values.elementAt(index);
		keys.removeElementAt(index);
		values.removeElementAt(index);
		return old;
	}

	/**
	 * The key of the first field in which two records differ: a field of a whose value b does not
	 * hold equally, else a field only b has. Returns null when both hold the same fields with equal
	 * values, in any order.
	 */
	public static Integer firstDifference(Record a, Record b) {
		for (int i = 0; i < a.size(); i++) {
			int key = a.keyAt(i);
			Object value = a.valueAt(i);
			if (!b.containsKey(key)
					|| (value == null ? b.get(key) != null : !value.equals(b.get(key)))) {
				return new Integer(key);
			}
		}
		for (int i = 0; i < b.size(); i++) {
			if (!a.containsKey(b.keyAt(i))) {
				return new Integer(b.keyAt(i));
			}
		}
		return null;
	}
}
