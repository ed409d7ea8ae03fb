package unnamed;

/**
 * The data of a synchronised item as it travels in a SyncRecord.
 */
public final class ItemData extends Record {

	public ItemData(Record source) {
		super(source);
	}

	public ItemData(ItemData source) {
		super(source);
	}

	/**
	 * Marks the data with the given key set to true.
	 */
	public final void setFlag(int key) {
		put(key, BoolValue.TRUE);
	}
}
