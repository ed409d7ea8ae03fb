package unnamed;

/**
 * The account nickname entry of the account settings: an input field that reports its edits to
 * the settings screen that owns it.
 */
public final class NicknameField extends InputField {

	public NicknameField(EventHandler owner, int itemId, String label, String initialValue,
			int maxLines, int inputType, int itemType, boolean enabled) {
		super(itemId, label, initialValue, maxLines, inputType, itemType, enabled);
		setListener(owner);
	}
}
