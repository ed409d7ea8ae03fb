/*
 * Formats dates and times as text through one shared instance that holds one Calendar in the
 * default zone. Most methods set that calendar from their Date argument before reading fields, so
 * every call overwrites its state. dateOrder sets both the day-month order and the clock style:
 * dmy and ydm give day/month and 24-hour time, and any other order gives month/day and 12-hour
 * time with AM or PM. Numbers go through a ZeroPadder set to two digits.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {
	private static final DateFormatter instance = new DateFormatter();
	private static final String dayNames[] = { "Sun", "Mon", "Tue", "Wed",
			"Thu", "Fri", "Sat" };
	private final String dateOrder;
	private final ZeroPadder intFormatter;
	private final Calendar calendar;

	private DateFormatter() {
		String dateFormat = "mdy";
		if ("mdy".equals(dateFormat) || "dmy".equals(dateFormat)
				|| "ymd".equals(dateFormat) || "ydm".equals(dateFormat)) {
			dateOrder = dateFormat;
		} else {
			dateOrder = "mdy";
		}
		intFormatter = new ZeroPadder();
		intFormatter.setDigits(2);
		calendar = Calendar.getInstance(DateUtils.defaultZone());
	}

	public final String formatDate(Date date) {
		calendar.setTime(date);
		StringBuffer out = new StringBuffer();
		appendDayMonth(out);
		out.append("/");
		out.append(formatYear());
		return out.toString();
	}
	
	public final String formatShortDate(Date date) {
		calendar.setTime(date);
		StringBuffer out = new StringBuffer();
		appendDayMonth(out);
		return out.toString();
	}

	private void appendDayMonth(StringBuffer out) {
		if ("dmy".equals(dateOrder) || "ydm".equals(dateOrder)) {
			// Fields 5 and 2 are Calendar.DAY_OF_MONTH and MONTH. MONTH counts from 0, hence the
			// +1.
			out.append(intFormatter.padNumber(calendar.get(5)));
			out.append("/");
			out.append(intFormatter.padNumber(calendar.get(2) + 1));
		} else {
			out.append(intFormatter.padNumber(calendar.get(2) + 1));
			out.append("/");
			out.append(intFormatter.padNumber(calendar.get(5)));
		}
	}

	public final String getDayName(Date date) {
		calendar.setTime(date);
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
		// dayNames.
		return dayNames[calendar.get(7) - 1];
	}
	
	public final String getShortDayName(Date date) {
		calendar.setTime(date);
		return dayNames[calendar.get(7) - 1];
	}
	
	public final String formatFullDateTime(Date date) {
		StringBuffer out = new StringBuffer();
		calendar.setTime(date);
		out.append(dayNames[calendar.get(7) - 1]).append(" ");
		out.append(formatDate(date)).append(" ");
		out.append(formatTime(date, false));
		return out.toString();
	}

	public final String formatTime(Date date, boolean includeSeconds) {
		calendar.setTime(date);
		StringBuffer out = new StringBuffer();
		if ("dmy".equals(dateOrder) || "ydm".equals(dateOrder)) {
			out.append(intFormatter.padNumber(calendar.get(11)));
			out.append(":");
			out.append(intFormatter.padNumber(calendar.get(12)));
			if (includeSeconds) {
				out.append(":");
				out.append(intFormatter.padNumber(calendar.get(13)));
			}
		} else {
			// Calendar.HOUR gives 0 to 11, with noon and midnight as 0, which is shown as 12. So
			// 14:05 prints as 02:05 PM, with the suffix read from AM_PM (field 9).
			int hour = calendar.get(10);
			if (hour == 0) {
				hour = 12;
			}
			out.append(intFormatter.padNumber(hour));
			out.append(":");
			out.append(intFormatter.padNumber(calendar.get(12)));
			if (includeSeconds) {
				out.append(":");
				out.append(intFormatter.padNumber(calendar.get(13)));
			}
			out.append(' ');
			if (calendar.get(9) == 0) {
				out.append("AM");
			} else {
				out.append("PM");
			}
		}
		return out.toString();
	}
	
	public final String formatYearOf(int year) {
		// Changes only the Calendar.YEAR field, so the rest of the calendar keeps the date from
		// the previous call.
		calendar.set(1, year);
		return formatYear();
	}

	private final String formatYear() {
		return intFormatter.padNumber(calendar.get(1));
	}

	public static DateFormatter getInstance() {
		return instance;
	}


}
