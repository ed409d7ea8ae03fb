package unnamed;

public final class MailAddress extends Record {
	private static final Log logger = Log.getInstance();

	public MailAddress() {
		// The base constructor raises 3 to the minimum capacity of 10.
		super(3);
	}

	/**
	 * @param id
	 *            사용되지 않으며 Email 주소의 id로 항상 1이 설정된다
	 * @param address
	 *            Email 주소
	 * @param displayName
	 *            Email 주소 별칭
	 * @param type
	 *            사용되지 않으며 Email 주소 타입으로 항상 1이 설정된다
	 */
	public MailAddress(int id, String address, String displayName, int type) {
		this();

		put(1054743, new Integer(1));
		setAddress(address);
		put(1054741, displayName);
		put(1054742, new Integer(1));
	}

	/**
	 * 주어진 Record객체의 내용을복사한다.
	 */
	public MailAddress(Record source) {
		super(source);
	}

	public final ResultCode setAddress(String address) {
		put(1054740, address);

		// Always returns NONE; the address is stored without any check.
		return ResultCode.DEFAULT;
	}

	public final String getAddress() {
		return getString(1054740, null);
	}

	public final String getDisplayName() {
		return getString(1054741, null);
	}

	public final void setDisplayName(String displayName) {
		put(1054741, displayName);
	}

	public final boolean validate() {
		// A missing entry passes; only a value of the wrong type fails.
		if ((null != get(1054743)) && !(get(1054743) instanceof Integer)) {
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) is invalid type"); //$NON-NLS-1$
			return false;
		}

		// The address and display name must be String when present.
		if ((null != get(1054740)) && !(get(1054740) instanceof String)) {
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_ADDRESS) is invalid type"); //$NON-NLS-1$
			return false;
		}

		if ((null != get(1054741)) && !(get(1054741) instanceof String)) {
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) is invalid type"); //$NON-NLS-1$
			return false;
		}

		// The first two checks and this one need an Integer when present.
		if ((null != get(1054742)) && !(get(1054742) instanceof Integer)) {
			Log.fatal("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) is invalid type"); //$NON-NLS-1$
			return false;
		}

		return true;
	}
}
