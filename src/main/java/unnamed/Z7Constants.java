package unnamed;

/**
 * Record keys of the sync namespace (0x100Cxx) that describe a synchronised item: which item,
 * in which folder, of which type, what kind of update, the change counters and the item's data.
 */
public final class Z7Constants {

	public static final int Z7_KEY_SYNC_ID = 0x100C02;
	public static final int Z7_KEY_SYNC_DATA_TYPE = 0x100C03;
	public static final int Z7_KEY_SYNC_LOCAL_CHANGE_COUNT = 0x100C04;
	public static final int Z7_KEY_SYNC_REMOTE_CHANGE_COUNT = 0x100C05;
	public static final int Z7_KEY_SYNC_UPDATE_TYPE = 0x100C08;
	public static final int Z7_KEY_SYNC_UPDATE_FLAGS = 0x100C09;
	public static final int Z7_KEY_SYNC_ITEM_DATA = 0x100C0A;
	public static final int Z7_KEY_SYNC_LOCAL_CHANGE_COUNT_START = 0x100C0B;
	public static final int Z7_KEY_SYNC_UPDATED_AFTER_ERRORS = 0x100C0C;
	public static final int Z7_KEY_SYNC_PARENT_FOLDER_ID = 0x100C19;

	private Z7Constants() {
	}
}
