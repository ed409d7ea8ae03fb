package unnamed;

/**
 * A time zone as the settings and calendar items carry it: the standard offset from UTC in
 * minutes, the daylight saving offset in minutes and the dates the zone switches to standard and
 * to daylight time (month, week of the month, day of the week, hour and minute). A zone built
 * from an offset alone has no daylight saving: all other fields are 0.
 */
public final class TimeZoneRule {

	private short offset;
	private short dstOffset;
	private short stdMonth;
	private short stdWeek;
	private short stdDayOfWeek;
	private short stdHour;
	private short stdMinute;
	private short dstMonth;
	private short dstWeek;
	private short dstDayOfWeek;
	private short dstHour;
	private short dstMinute;

	public TimeZoneRule(short offset) {
		this.offset = offset;
	}

	public TimeZoneRule(short offset, short dstOffset, short stdMonth, short stdWeek, short stdDayOfWeek,
			short stdHour, short stdMinute, short dstMonth, short dstWeek, short dstDayOfWeek, short dstHour,
			short dstMinute) {
		this.offset = offset;
		this.dstOffset = dstOffset;
		this.stdMonth = stdMonth;
		this.stdWeek = stdWeek;
		this.stdDayOfWeek = stdDayOfWeek;
		this.stdHour = stdHour;
		this.stdMinute = stdMinute;
		this.dstMonth = dstMonth;
		this.dstWeek = dstWeek;
		this.dstDayOfWeek = dstDayOfWeek;
		this.dstHour = dstHour;
		this.dstMinute = dstMinute;
	}

	/**
	 * True when the other rule describes the same zone, field by field; false for null, so a zone
	 * that was never stored never matches.
	 */
	public final boolean matches(TimeZoneRule other) {
		return other != null && other.offset == offset && other.dstOffset == dstOffset
				&& other.stdMonth == stdMonth && other.stdWeek == stdWeek
				&& other.stdDayOfWeek == stdDayOfWeek && other.stdHour == stdHour
				&& other.stdMinute == stdMinute && other.dstMonth == dstMonth
				&& other.dstWeek == dstWeek && other.dstDayOfWeek == dstDayOfWeek
				&& other.dstHour == dstHour && other.dstMinute == dstMinute;
	}

	public final short getOffset() {
		return offset;
	}

	public final short getDstOffset() {
		return dstOffset;
	}

	public final short getStdMonth() {
		return stdMonth;
	}

	public final short getStdWeek() {
		return stdWeek;
	}

	public final short getStdDayOfWeek() {
		return stdDayOfWeek;
	}

	public final short getStdHour() {
		return stdHour;
	}

	public final short getStdMinute() {
		return stdMinute;
	}

	public final short getDstMonth() {
		return dstMonth;
	}

	public final short getDstWeek() {
		return dstWeek;
	}

	public final short getDstDayOfWeek() {
		return dstDayOfWeek;
	}

	public final short getDstHour() {
		return dstHour;
	}

	public final short getDstMinute() {
		return dstMinute;
	}

	public String toString() {
		return "UTC" + (offset < 0 ? "" : "+") + offset + "min";
	}
}
