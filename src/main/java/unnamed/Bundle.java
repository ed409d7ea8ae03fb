package unnamed;

import java.util.Enumeration;

/**
 * An ordered list of objects addressed by position. ArrayItemList is the implementation.
 */
public interface Bundle {

	int size();

	boolean isEmpty();

	boolean contains(Object obj);

	Object get(int index);

	/**
	 * Replaces the element at index and returns the one it held.
	 */
	Object set(int index, Object obj);

	void insert(int index, Object obj);

	/**
	 * Appends the object; always returns true.
	 */
	boolean add(Object obj);

	/**
	 * Appends the object in any case; returns whether it was already contained.
	 */
	boolean addUnique(Object obj);

	boolean remove(Object obj);

	Object removeAt(int index);

	void clear();

	Bundle head(int from, int to);

	Enumeration elements();

	/**
	 * A cursor over the elements from the first to the last.
	 */
	Enumerator enumerate();
}
