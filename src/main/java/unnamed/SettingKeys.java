package unnamed;

/**
 * Keys of settings that are treated apart from the others of their service.
 */
public final class SettingKeys {

	/**
	 * Mail setting 3: the name the account is shown under.
	 */
	public static final AttributeKey DISPLAY_NAME = new AttributeKey((short) 256, 0, 3);

	/**
	 * General setting 0: whether the account is used exclusively.
	 */
	public static final AttributeKey EXCLUSIVE = new AttributeKey((short) 0, 0, 0);

	private SettingKeys() {
	}
}
