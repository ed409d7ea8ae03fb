package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper methods, mainly for date manipulation.
 **/

public final class DateUtils {

	/**
	 * Mask of the low 21 bits (0x1FFFFF), built in the static block below; encodeDate keeps only
	 * these bits of the year.
	 */
	private static final int ALL_BITS;

	private static final int[] DAYS_IN_MONTH;

	/**
	 * Bit reader state shared by all read*Array calls; the reader is static and not synchronized,
	 * so concurrent reads interleave and corrupt each other.
	 */
	private static byte[] bitData;
	private static int bitPos;
	/**
	 * bitBuffer holds up to 64 bits, and bitCount is the number of bits in it already consumed; 64
	 * means empty.
	 */
	private static long bitBuffer;
	private static int bitCount;

	static {
		int bits=0;
		// Shifts in one set bit 21 times, so bits ends as 2^21 - 1.
		for(int i=21;i>0;i--) {
			bits=(bits<<1)|1;
		}
		ALL_BITS = bits;
	}

	public static final Boolean toBooleanObject(boolean z) {
		return (z) ? BoolValue.TRUE : BoolValue.FALSE;
	}

	/**
	 * Parse a string of the form yyyyMMdd?HHmm to a date in the default time
	 * zone.
	 * 
	 * @param s
	 *            string to parse
	 * @return Date representation or null if the string is not 13 characters
	 *         long
	 */
	public static Date parseTimestamp(String s) {
		// Length is checked, but the characters are not; a non-digit in any numeric position
		// throws NumberFormatException. Character 8 is a separator and is never read.
		if (s.length() != 13) {
			return null;
		}

		// Seconds and milliseconds are set to zero, so two parses of the same string give the
		// same date.
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
		// The string uses 1-based months, while Calendar uses 0-based ones; "01" becomes JANUARY
		// (0).
		c.set(Calendar.MONTH, Integer.parseInt(s.substring(4, 6)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(6, 8)));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(9, 11)));
		c.set(Calendar.MINUTE, Integer.parseInt(s.substring(11, 13)));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return c.getTime();
	}

	/**
	 * Clear the time specific information from the passed calendar leaving the
	 * date specific information unchanged.
	 * 
	 * Set's the hour, minute, second and millisecond components of the date to
	 * zero
	 * 
	 * @param c
	 *            Calendar instance to clear time from.
	 */
	public static void clearTime(Calendar c) {
		setTimeOfDay(c, 0, 0, 0, 0);
	}

	/**
	 * Set the time of day for the passed Calendar item.
	 * 
	 * @param c
	 *            Instance of Calendar to set
	 * @param hourOfDay
	 *            The hour of the day.
	 * @param minute
	 *            The minute.
	 * @param second
	 *            The second.
	 * @param millisecond
	 *            The millisecond.
	 */
	public static void setTimeOfDay(Calendar c, int hourOfDay, int minute,
			int second, int millisecond) {
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, millisecond);
	}

	/**
	 * Find the first non-digit character starting at the specified offset
	 * 
	 * @param s
	 *            The string to search
	 * @param offset
	 *            The offset to start search from
	 * 
	 * @return the lowest offset where a non-digit char is found. returns -1 if
	 *         none found
	 */
	public static int indexOfNonDigit(String s, int offset) {
		if (s == null) {
			return -1;
		}
		if (offset >= s.length()) {
			return -1;
		}

		// A negative offset starts the search at 0 rather than failing.
		int i = (offset < 0) ? 0 : offset;
		for (; i < s.length(); ++i) {
			if (!Character.isDigit(s.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Find the first digit character starting at the specified offset
	 * 
	 * @param s
	 *            The string to search
	 * @param offset
	 *            The offset to start search from
	 * 
	 * @return the lowest offset where a digit char is found. returns -1 if
	 *         none found
	 */
	public static int indexOfDigit(String s, int offset) {
		if (s == null) {
			return -1;
		}
		if (offset >= s.length()) {
			return -1;
		}

		// A negative offset starts the search at 0 rather than failing.
		int i = (offset < 0) ? 0 : offset;
		for (; i < s.length(); ++i) {
			if (Character.isDigit(s.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Close an input stream without raising an exception.
	 * 
	 * @param is
	 *            The input stream to close
	 */
	public static void closeQuietly(InputStream is) {
		if(is==null)
			return;
		try {
			is.close();
		} catch (IOException e) {
			Log.debug("Failed to close " + is);
		}
	}

	/**
	 * Close an output stream without raising an exception.
	 * 
	 * @param os
	 *            The output stream to close
	 */
	public static void closeQuietly(OutputStream os) {
		if(os==null)
			return;
		try {
			os.close();
		} catch (IOException e) {
			Log.debug("Failed to close " + os);
		}
	}

	/**
	 * Load the day flags from a comma separated list of integers, each of
	 * which holds 30 flags in its low bits. A null string clears all flags.
	 */
	public static void loadDayFlags(String s) {

		// Unset all the flags
		final int flagCount = PlatformInfo.flags.length;
		for (int i = 0; i < flagCount; i++) {
			PlatformInfo.flags[i] = false;
		}

		if (s == null)
			return;

		DelimitedTokenizer delim = new DelimitedTokenizer(s, ",");
		int x = 0;
		for (int i = 0; i < flagCount; i++) {
			// Each token supplies 30 flags. Flag i reads bit i % 30 of token i / 30; e.g. flag 31
			// is bit 1 of the second token.
			if (i % 30 == 0) {
				// Fewer tokens than flagCount / 30 stop early, leaving the remaining flags false.
				if (!delim.hasMoreTokens()) {
					break;
				}
				// A token that is not an integer throws NumberFormatException, after the earlier
				// flags are already set.
				x = Integer.parseInt(delim.nextToken().trim());
			}
			int k = 1 << i % 30;
			boolean b = (x & k) != 0;
			PlatformInfo.flags[i] = b;
		}
	}

	public static Date nextDay(long now, TimeZone targetZone) {
		Calendar c = Calendar.getInstance(targetZone);
		c.setTime(new Date(now));

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Rolls over by hand using daysInMonth; e.g. Dec 31 goes to Jan 1 of the next year. The
		// time of day is kept.
		day++;
		if (day > daysInMonth(month, year)) {
			day = 1;
			month++;
			if (month > Calendar.DECEMBER) {
				month = Calendar.JANUARY;
				c.set(Calendar.YEAR, ++year);
			}
			c.set(Calendar.MONTH, month);
		}
		c.set(Calendar.DAY_OF_MONTH, day);
		return c.getTime();
	}

	public static int dayKey(Calendar cal) {
		return encodeDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal
				.get(Calendar.YEAR));
	}

	public static int encodeDate(int day, int month, int year) {
		// Layout: day in bits 0-5, month (0-based) in bits 6-9, year in the bits above. E.g. 15
		// Mar 2024 gives (2024 << 10) + (2 << 6) + 15 = 2072719. Keys sort in date order.
		return ((year & ALL_BITS) << 10) + (month << 6) + day;
	}

	public static Date now(TimeZone targetZone) {
		Calendar c = Calendar.getInstance(targetZone);
		// Despite the name, returns today's midnight in targetZone, not the current instant.
		clearTime(c);
		return c.getTime();
	}

	/**
	 * Get the default TimeZone for this device
	 * 
	 * @return the default device TimeZone
	 */
	public static TimeZone defaultZone() {
		return TimeZone.getDefault();
	}

	/**
	 * Determine if two date values represent the same day.
	 * 
	 * Both date values are interpreted in the specified timezone.
	 * 
	 * @param da
	 *            First date value.
	 * @param db
	 *            Second date value.
	 * @param tz
	 *            The target timezone.
	 * @return 'true' if both dates are the same day interpreted in the specified
	 *         timezone, otherwise 'false'
	 */
	public static boolean isSameDay(Date da, Date db, TimeZone tz) {
		Calendar ca = Calendar.getInstance(tz);
		ca.setTime(da);
		Calendar cb = Calendar.getInstance(tz);
		cb.setTime(db);

		int ada = ca.get(Calendar.DATE);
		int amon = ca.get(Calendar.MONTH);
		int ayear = ca.get(Calendar.YEAR);

		int bda = cb.get(Calendar.DATE);
		int bmon = cb.get(Calendar.MONTH);
		int byear = cb.get(Calendar.YEAR);

		if (ada == bda && amon == bmon && ayear == byear) {
			return true;
		}
		return false;
	}

	/**
	 * Create a date value from the components specified using the timezone
	 * specified.
	 * 
	 * The Time components are interpreted in the timezone specified.
	 * 
	 * All parameters are required.
	 * 
	 * @param year
	 *            The year
	 * @param month
	 *            The month number noting that January=0
	 * @param day
	 *            The day
	 * @param hour
	 *            The hour
	 * @param minute
	 *            The minute
	 * @param second
	 *            The second
	 * @param millis
	 *            The milliseconds
	 * @param tz
	 *            The TimeZone
	 * @return The created Date value.
	 */
	public static Date createDate(int year, int month, int day, int hour,
			int minute, int second, int millis, TimeZone tz) {
		Calendar c = Calendar.getInstance(tz);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, millis);
		return c.getTime();
	}

	/**
	 * Return the number of days between the dates specified.
	 * 
	 * Takes into account the month number, day, and year. Returns 0 if both
	 * dates are the same day.
	 * 
	 * @param monStart
	 *            Start month (0 == January).
	 * @param dayStart
	 *            Start day
	 * @param yearStart
	 *            Start year
	 * @param monEnd
	 *            End month (0 == January).
	 * @param dayEnd
	 *            End day
	 * @param yearEnd
	 *            End year
	 * @return The number of days between the specified date values.
	 */
	public static int countDaysBetween(int monStart, int dayStart,
			int yearStart, int monEnd, int dayEnd, int yearEnd) {
		// In the same month, the result is negative when the end day comes before the start day.
		if (yearStart == yearEnd && monStart == monEnd) {
			// Same month in the same year
			return dayEnd - dayStart;
		}

		// Counts the rest of the start month, the whole months in between and the end day. E.g.
		// Jan 30 to Feb 2 in 2023 gives (31 - 30) + 2 = 3.
		int day = 0;
		// Assumes the start is on or before the end; when yearEnd is earlier, the loop never runs
		// and only dayEnd is returned.
		for (int y = yearStart; y <= yearEnd; y++) {
			int sm = 0;
			if (y == yearStart) {
				sm = monStart + 1;
				day = daysInMonth(monStart, y) - dayStart;
				// With a December start, the first year adds only the days left in December; the
				// following years begin at month 0.
				if (monStart == Calendar.DECEMBER) {
					// Can't loop from DECEMBER+1 to monEnd
					continue;
				}
			}
			int em = 12;
			if (y == yearEnd) {
				em = monEnd;
			}
			for (int m = sm; m < em; m++) {
				day += daysInMonth(m, y);
			}
		}
		day += dayEnd;
		return day;
	}

	/**
	 * Convert a millisecond value to a Date instance representing 12:00am (time
	 * is set to zero) on the date represented by the specified milliseconds
	 * value.
	 * 
	 * @param timeMillis
	 *            Milliseconds representing the date to be converted.
	 * @return The Date instance representing time zero on the date
	 *         represented by the specified milliseconds.
	 */
	public static Date startOfDay(long timeMillis) {
		return startOfDay(new Date(timeMillis));
	}

	/**
	 * Return a Date instance representing the start of the day (12:00am or
	 * time zero) of the specified date.
	 * 
	 * @param date Date value to return start of day for.
	 * @return  Date value representing start of day.
	 */
	public static Date startOfDay(final Date date) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// A null date gives the start of the current day.
		if (date != null) {
			cal.setTime(date);
		}
		return clearAndGetTime(cal);
	}

	/**
	 * Set's the day, month and year for the Calendar instance specified and
	 * returns the combined Date value (time based fields zeroed).
	 * 
	 * @param cal
	 *            The Calendar instance to update
	 * @param month
	 *            The month to set noting that January==0.
	 * @param day
	 *            The day to set.
	 * @param year
	 *            The year to set.
	 * @return The date instance representing the date created from the
	 *         specified parameters
	 */
	public static Date dateFromCalendar(final Calendar cal, final int month,
			final int day, final int year) {
		// Fields are set one at a time and resolved only on getTime, so the order of these three
		// calls does not cause intermediate rollover.
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, year);
		return clearAndGetTime(cal);
	}

	/**
	 * Clear's the time fields of the calendar provided and then returns the Date
	 * instance for the resulting date.
	 * 
	 * @param cal
	 *            The calendar to update.
	 * @return The Date value represeting the date set.
	 */
	private static Date clearAndGetTime(final Calendar cal) {
		clearTime(cal);
		return cal.getTime();
	}

	/**
	 * Count the number of whole months between dates specified.
	 * 
	 * @param mst
	 *            Start month (0 == January).
	 * @param yst
	 *            Start year.
	 * @param med
	 *            End month (0 == January).
	 * @param yed
	 *            End year.
	 * @return The number of full months between the two dates.
	 */
	public static int countMonthDays(int mst, int yst, int med, int yed) {
		int mcount = 0;
		for (int y = yst; y <= yed; y++) {
			// The yst == yed case is checked on every pass, but because the loop then runs only
			// once, it adds med - mst a single time.
			if (yst == yed) {
				// Simple, let's just diff the months
				mcount += (med - mst);
			} else {
				if (y == yst) {
					// The first year adds the months from mst through December inclusive; e.g. mst
					// = 10 adds 2.
					mcount += (12 - mst);
				} else if (y == yed) {
					mcount += med;
				} else {
					mcount += 12;
				}
			}
		}
		return mcount;
	}
	
	/**
     * Get the number of days in the specified month taking into account leap
     * years.
     * 
     * @param month
     *            The month whole values are 0..11
     * @param year
     *            The year which is used when determining if the month is
     *            February and the leap year calculation is required.
     * @return The number of days in the month whole values are 28...31 or -1
     *         if an invalid month was passed.
     */
    public final static int daysInMonth(int month, int year) {
        // Out-of-range months return -1, which callers doing arithmetic would silently add.
        if (month < Calendar.JANUARY || month > Calendar.DECEMBER) {
            return -1;
        }

        boolean isLeapYear = false;
        if (month == Calendar.FEBRUARY) {
            // Gregorian rule: a century year is a leap year only if it is divisible by 400.
            if (year % 100 == 0) {
                // 1700, 1800, 1900, 2300, etc are not leap years
                // 1600, 2000, etc are leap years
                isLeapYear = (year % 400 == 0);
            } else {
                isLeapYear = (year % 4 == 0);
            }
        }
        return (isLeapYear) ? 29 : DAYS_IN_MONTH[month];
    }
	
	static {
		// offset is computed here and never used afterwards.
		int offset = TimeZone.getDefault().getRawOffset();
		// Must run before any daysInMonth call. Static initializers run in textual order, and
		// nothing above reads DAYS_IN_MONTH during class initialization.
		DAYS_IN_MONTH = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
				30, 31 };
	}

	/**
	 * Compare the two specified byte arrays and return 'true' if they are
	 * equal...that is if they are the same length and all bytes in a at position
	 * x equal all bytes in position x in array b.
	 * 
	 * If these arrays are instances of the same, then they are exactly equal.
	 * 
	 * @param a
	 *            First array to test.
	 * @param b
	 *            Second array to test.
	 * @return 'true' if both arrays are logically equal.
	 */
	public static boolean arraysEqual(byte[] a, byte[] b) {
		// If either array is null or if they are different lengths then they
		// are not equal.
		if (a == null || b == null || a.length != b.length) {
			return false;
		}

		// If they are the same. then they are equal
		if (a == b) {
			return true;
		}

		// Check each element in the arrays for not equal.
		for (int i = a.length - 1; i >= 0; --i) {
			if (a[i] != b[i]) {
				// If ANY of the elements don't match, then we're NOT equal.
				return false;
			}
		}

		// If we reached here, then all elements in a==b, thus we're equal.
		return true;
	}

	/**
	 * Return 'true' if the passed address is a valid email address.
	 * 
	 * @param address
	 * @return 'true' if valid email address.
	 */
	public static boolean isValidEmail(String address) {
		Log.info("Testing email address validity: '" + address + "'");

		// Shortcut check
		if (address.length() > 255) {
			Log.info("Address too long - failed");
			return false;
		}

		String local;
		String domain;
		try {
			// indexOf returns -1 when there is no '@', and substring(0, -1) throws, which this
			// catch turns into a false result. The split happens at the first '@', so any later
			// '@' ends up in the domain part and fails there.
			local = address.substring(0, address.indexOf('@'));
			domain = address.substring(local.length() + 1);
		} catch (StringIndexOutOfBoundsException e) {
			Log.info("No @ found in address - failed");
			return false;
		}

		// Let trim the parts just in case so we can be sure we can index
		// into the local portion later on.
		local = local.trim();
		domain = domain.trim();

		if (local.length() == 0) {
			Log.info("Empty local part of address '" + local + "'");
			return false;
		}

		// Start with local portion
		Log.info("Testing local part of address '" + local + "'");

		// Trimming was done above, so charAt(0) is within bounds after the empty check.
		if (local.charAt(0) == '.' || local.charAt(local.length() - 1) == '.') {
			Log.info("'.' was first or last character - failed");
			return false;
		}

		for (int i = 0; i < local.length(); i++) {
			char c = local.charAt(i);
			boolean legal = isValidEmailChar(c) ||
					"!#$%&\\'*+/=?'^_`{|}~\\".indexOf(
					c) != -1;
			if (!legal) {
				// Characters escaped with a backslash are allowed
				if (i > 0 && local.charAt(i - 1) == '\\') {
					continue;
				}
				Log.info("found illegal character '" + local.charAt(i) +
						"' - failed");
				return false;
			}
		}

		// Now the domain
		Log.info("Testing domain part of address '" + domain + "'");
		if (!isValidDomain(domain)) {
			return false;
		}
		Log.info("Email address valid.");
		return true;
	}

	/**
	 * Validate the domain part of an email address.
	 * 
	 * @param domain
	 * @return Whether this domain is valid
	 */
	public static boolean isValidDomain(String domain) {

		if (domain == null || "".equals(domain)) {
			return false;
		}

		int max = domain.length() - 1;
		// Non-empty is guaranteed by the check above, so index max is valid.
		if (domain.charAt(0) == '.' || domain.charAt(max) == '.') {
			Log.info("'.' was first or last character - failed");
			return false;
		}
		if (domain.charAt(0) == '-' || domain.charAt(max) == '-') {
			Log.info("'-' was first or last character - failed");
			return false;
		}
		for (int i = 0; i <= max; i++) {
			// Only letters, digits, '-' and '.' are allowed; consecutive dots are not rejected.
			if (!isValidEmailChar(domain.charAt(i))) {
				Log.info("found illegal character '" + domain.charAt(i) +
						"' - failed");
				return false;
			}
		}
		return true;
	}

	private static boolean isValidEmailChar(char c) {
		// isLowerCase and isUpperCase accept non-ASCII letters as well.
		boolean legal = Character.isDigit(c) ||
				Character.isLowerCase(c) ||
				Character.isUpperCase(c) ||
				c == '-' ||
				c == '.';

		return legal;
	}

	private static void initBitReader( int index) {

		// The data is loaded once and cached. Reads repeat until size bytes are read or the stream
		// ends, and a failed read is ignored.
		if(bitData==null) {
			String resourceName="/arrays.dat";
			int size = 6293;
			bitData = new byte[size];
			// Load the data
			try {
				InputStream is=DateUtils.class.getResourceAsStream(resourceName);
				int off = 0;
				int n;
				while (off < size && (n = is.read(bitData, off, size - off)) > 0) {
					off += n;
				}
				is.close();
			} catch (IOException ex) {
			}
		}

		bitPos = index;
		bitBuffer = 0;
		// bitCount 64 marks the buffer as fully consumed, so the first readBits refills it from
		// bitPos.
		bitCount = 64;
	}

	private static long readBits( int count) {

		// Refills whole bytes only while at least 8 bits are consumed; past the end of the data,
		// no more bytes are shifted in.
		if (count + bitCount > 64) {
			while ((bitCount >= 8) & (bitPos < bitData.length)) {
				bitBuffer = (bitBuffer << 8) | (((int) bitData[bitPos++]) & 255);
				bitCount -= 8;
			}
		}

		// Takes the next count unconsumed bits as an unsigned value; count must be 1..64 -
		// bitCount after refill, at most 57 bits.
		long result = (bitBuffer << bitCount) >>> (64 - count);

		bitCount += count;

		return result;
	}

	public static int[] readIntArray(int pos, int count,
			int bits) {

		// pos is a byte offset into the data, not a bit offset.
		initBitReader(pos);

		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = (int) readBits(bits);
		}
		return result;
	}

	public static byte[] readByteArray(int pos, int count,
			int bits) {

		initBitReader(pos);

		byte[] result = new byte[count];
		for (int i = 0; i < count; i++) {
			result[i] = (byte) readBits(bits);
		}
		return result;
	}

	public static short[] readShortArray(int pos, int count,
			int bits) {

		initBitReader(pos);

		short[] result = new short[count];
		for (int i = 0; i < count; i++) {
			result[i] = (short) readBits(bits);
		}
		return result;
	}
	
	public static final Thread startThread(Runnable r) {
		Thread result = new Thread(r);
		result.start();
		return result;
	}
	
	public static final boolean isEmpty(String value) {
		return (value==null || value.length()==0);
	}
	
	public static void sortRecords(Record record) {
		
		// Order the entries based on their keys
		int size = record.size();
		// Selection sort, O(n^2), in place. It keys on record.keyAt, and each value moves together
		// with its key.
		for (int j = 0; j < size - 1; j++) {
			int min = j;
			for (int i = j + 1; i < size; i++) {
				if (record.keyAt(i) < record.keyAt(min)) {
					min = i;
				}
			}

			// swap items
			if (min != j) {
				int tmp = record.keyAt(j);
				Object o = record.valueAt(j);
				record.setValueAt(j, record.valueAt(min));
				record.setKeyAt(j, record.keyAt(min));
				record.setValueAt(min, o);
				record.setKeyAt(min, tmp);
			}
		}
	}
}
