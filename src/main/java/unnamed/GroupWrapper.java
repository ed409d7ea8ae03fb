package unnamed;

/**
 * A mail folder as a sync item (data type 281): the folder's record with its name.
 */
public class GroupWrapper extends ConfigBlock {

	/**
	 * Record key of the folder name.
	 */
	public static final int KEY_NAME = 0x101601;

	public GroupWrapper() {
		super();
	}

	public GroupWrapper(Record source) {
		super(source);
	}

	public final String getName() {
		return getString(KEY_NAME, null);
	}

	public final void setName(String name) {
		put(KEY_NAME, name);
	}

	/**
	 * A folder's record id is valid once the store gave one; -1 marks a folder whose save failed.
	 */
	public static boolean isValid(int recordId) {
		return recordId >= 0;
	}

	public boolean validate() {
		if (get(KEY_NAME) != null && !(get(KEY_NAME) instanceof String)) {
			Log.fatal("folder name is invalid type");
			return false;
		}
		return super.validate();
	}
}
