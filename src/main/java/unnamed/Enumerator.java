package unnamed;

/**
 * A forward cursor over the elements of a list, as returned by Bundle.enumerate().
 */
public interface Enumerator {

	boolean hasNext();

	/**
	 * Returns the next element and moves past it.
	 */
	Object next();

	/**
	 * True when the list behind the cursor holds no element at all.
	 */
	boolean isEmpty();
}
