/*
 * Holds one short value, set at construction and read through getValue.
 */
package unnamed;

public final class ShortHolder {
	short value;

	public ShortHolder(final short value) {
		this.value = value;
	}

	public final short getValue() {
		return value;
	}
}
