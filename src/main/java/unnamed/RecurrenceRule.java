package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The recurrence rule of a calendar item, the record at key 1055769 of its Bookmark:
 * <ul>
 * <li>1055848 frequency (Integer): 0 daily, 1 weekly, 2 monthly on the start's day of month,
 * 3 yearly on the start's date</li>
 * <li>1055849 interval (Integer, 1 when absent): every n days, weeks, months or years</li>
 * <li>1055850 days of a weekly rule (Integer): bit 0 Sunday to bit 6 Saturday; when absent, the
 * start's weekday</li>
 * <li>1055851 occurrence count (Integer), 1055852 UNTIL date (Date): at most one is kept, the
 * count is turned into an UNTIL date when the item is expanded</li>
 * </ul>
 * Occurrences keep the start's time of day in the item's time zone. Exceptions (moved or
 * removed occurrences) are kept by the Bookmark itself.
 */
public final class RecurrenceRule extends Record {

	public static final int FREQUENCY = 1055848;
	public static final int INTERVAL = 1055849;
	public static final int DAYS_OF_WEEK = 1055850;
	public static final int COUNT = 1055851;
	public static final int UNTIL = 1055852;

	/**
	 * Candidates looked at before a rule is given up as producing nothing more.
	 */
	private static final int MAX_STEPS = 20000;

	public RecurrenceRule(Record source) {
		super(source);
	}

	/**
	 * The n-th occurrence (n from 1) of the series that starts at start, counting only
	 * occurrences at or after from. Sets exhausted[0] when there is none (past the UNTIL date, or
	 * the rule yields nothing) and zone[0] to the zone the occurrences are computed in.
	 */
	public final Date nextOccurrence(Date start, Date from, TimeZoneRule tz, int n,
			boolean[] exhausted, TimeZone[] zone) {
		TimeZone z = toTimeZone(tz);
		zone[0] = z;
		exhausted[0] = false;
		Date until = getDate(UNTIL);
		int frequency = getInt(FREQUENCY, 0);
		int interval = Math.max(1, getInt(INTERVAL, 1));
		Calendar first = Calendar.getInstance(z);
		first.setTime(start);
		int days = getInt(DAYS_OF_WEEK, 1 << (first.get(Calendar.DAY_OF_WEEK) - 1));
		long fromTime = from.getTime();
		int found = 0;
		Date last = start;
		for (int step = 0, k = 0; step < MAX_STEPS; k++) {
			// Each period k yields its candidates in time order.
			Calendar c = Calendar.getInstance(z);
			c.setTime(start);
			int perPeriod = frequency == 1 ? 7 : 1;
			if (frequency == 1) {
				// Weekly: from the Sunday of the start's week, k * interval weeks on.
				c.setTime(new Date(start.getTime()
						- (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) * 86400000L));
			}
			for (int d = 0; d < perPeriod; d++, step++) {
				Date candidate;
				if (frequency == 1) {
					if ((days & (1 << d)) == 0) {
						continue;
					}
					candidate = shiftDays(c, k * interval * 7 + d);
				} else if (frequency == 0) {
					candidate = shiftDays(c, k * interval);
				} else {
					candidate = shiftMonths(c, frequency == 2 ? k * interval : k * interval * 12);
				}
				if (candidate == null || candidate.getTime() < start.getTime()) {
					continue;
				}
				if (until != null && candidate.getTime() > until.getTime()) {
					exhausted[0] = true;
					return last;
				}
				last = candidate;
				if (candidate.getTime() >= fromTime && ++found == n) {
					return candidate;
				}
			}
		}
		exhausted[0] = true;
		return last;
	}

	/**
	 * Same frequency, interval, days, count and UNTIL date; false for null.
	 */
	public final boolean matches(RecurrenceRule other) {
		if (other == null) {
			return false;
		}
		int[] keys = { FREQUENCY, INTERVAL, DAYS_OF_WEEK, COUNT, UNTIL };
		for (int i = 0; i < keys.length; i++) {
			Object a = get(keys[i]);
			Object b = other.get(keys[i]);
			if (a == null ? b != null : !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The given calendar's date moved by whole days, at the same time of day.
	 */
	private static Date shiftDays(Calendar base, int days) {
		Calendar c = Calendar.getInstance(base.getTimeZone());
		c.setTime(base.getTime());
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		c.setTime(new Date(c.getTime().getTime() + days * 86400000L));
		// Across a daylight saving change the plain shift is an hour off: the time of day is set
		// again.
		DateUtils.setTimeOfDay(c, hour, minute, 0, 0);
		return c.getTime();
	}

	/**
	 * The given calendar's date moved by whole months, or null when that month has no such day.
	 */
	private static Date shiftMonths(Calendar base, int months) {
		int day = base.get(Calendar.DAY_OF_MONTH);
		int month = base.get(Calendar.MONTH) + months;
		int year = base.get(Calendar.YEAR) + month / 12;
		month %= 12;
		Calendar c = Calendar.getInstance(base.getTimeZone());
		c.setTime(base.getTime());
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		if (c.get(Calendar.MONTH) != month) {
			return null;
		}
		DateUtils.setTimeOfDay(c, base.get(Calendar.HOUR_OF_DAY), base.get(Calendar.MINUTE), 0, 0);
		return c.getTime();
	}

	/**
	 * The phone's own zone when the item's zone has the same standard offset, else a fixed
	 * GMT offset zone.
	 */
	static TimeZone toTimeZone(TimeZoneRule tz) {
		TimeZone local = DateUtils.defaultZone();
		if (tz == null || tz.getOffset() * 60000 == local.getRawOffset()) {
			return local;
		}
		int minutes = Math.abs(tz.getOffset());
		String id = "GMT" + (tz.getOffset() < 0 ? "-" : "+") + (minutes / 60 < 10 ? "0" : "") + minutes / 60
				+ (minutes % 60 < 10 ? ":0" : ":") + minutes % 60;
		return TimeZone.getTimeZone(id);
	}
}
