package unnamed;

/**
 * A count sent by the server beside a list that may hold fewer entries than exist, such as the
 * attendees of a meeting.
 */
public final class RecordTotal {

	/**
	 * Record key of the total.
	 */
	public static final int KEY_TOTAL = 1;

	private final Record record;

	public RecordTotal(Record record) {
		this.record = record;
	}

	/**
	 * The total the server holds, or 0 when it sent none.
	 */
	public final int getTotal() {
		return record.getInt(KEY_TOTAL, 0);
	}
}
