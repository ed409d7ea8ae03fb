package unnamed;

/**
 * A named group record, such as a mail folder (Folder extends it); sync items of data type 281
 * are checked in this form too.
 */
public class GroupWrapper extends ConfigBlock {

	/**
	 * Record key of the group's name.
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
	 * A record id is valid once the store gave one; -1 marks a group whose save failed.
	 */
	public static boolean isValid(int recordId) {
		return recordId >= 0;
	}

	public boolean validate() {
		if (get(KEY_NAME) != null && !(get(KEY_NAME) instanceof String)) {
			Log.fatal("get(GroupWrapper.KEY_NAME) is invalid type");
			return false;
		}
		return super.validate();
	}
}
