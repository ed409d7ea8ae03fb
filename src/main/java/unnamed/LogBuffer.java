package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Log that keeps the most recent lines in a ring buffer which can be observed
 * by {@link LogScreen}.
 *
 * <p>Access to the stored lines is synchronized on the line array.</p>
 */
public final class LogBuffer extends Log {


	/**
	 * Most recently created instance.
	 */
	public static LogBuffer instance;

	private static final byte[] LEVELS = { 6, 5, 4, 3, 2, 1, 0 };


	/**
	 * Maximum number of stored lines.
	 */
	private static final int MAX_ENTRIES = 200;

	/**
	 * @see #setMode(byte)
	 */
	private byte level = 6;

	/**
	 * @see #setListener(LogScreen)
	 */
	private LogScreen listener;

	/**
	 * Ring buffer of up to 200 lines. startIndex is the oldest line and count is how many are
	 * stored; once full, the oldest is overwritten.
	 */
	private final String[] lines;

	private int startIndex;

	private int count;

	private static StringBuffer buffer = new StringBuffer(256);

	private static final Runtime runtime = Runtime.getRuntime();

	private static final Date date = new Date();

	private static final Calendar calendar = Calendar
			.getInstance(DateUtils.defaultZone());

	private static long lastFreeMemory = 0L;

	/**
	 * Creates initial instance or replaces the current instance of this
	 * provider.
	 */
	public LogBuffer() {
		// Replaces the static instance. write() then uses that instance's level and buffer, not
		// necessarily this one.
		instance = this;
		lines = new String[MAX_ENTRIES];
	}

	/**
	 * Set logger severity level for this provider.
	 * 
	 * @param mode
	 *            value indicating the severity logger level.
	 */
	public void setMode(byte mode) {
		this.level = mode;
	}

	public void setListener(LogScreen listener) {
		this.listener = listener;
	}

	public Object getLines() {
		return lines;
	}

	public int getCount() {
		return count;
	}

	public void reset() {
		synchronized (lines) {
			// Old entries stay in the array but fall outside count. The added line leaves exactly
			// one entry after a reset.
			startIndex = count = 0;
			if (listener != null)
				listener.onCleared();
			addLine(0, "Log cleared");
		}
	}

	public String getLine(int index) {
		// Maps a logical index to its array slot, wrapping past the end. For example, startIndex
		// 150 and index 60 give slot 10. index must be below count.
		return lines[startIndex + index < MAX_ENTRIES ? startIndex + index
				: startIndex + index - MAX_ENTRIES];
	}

	/**
	 * @see Log#write(int, String, String, Throwable)
	 */
	public void write(int level, String category, String message,
			Throwable e) {
		// Lines above the configured level, or any line while flag 8 is off, are dropped.
		if (level > instance.level || !PlatformInfo.flags[8])
			return;
		// The static buffer, date and calendar are reused on every call.
		buffer.setLength(0);
		buffer.append('[').append(LEVEL_NAMES[level]).append(']').append('[');
		date.setTime(System.currentTimeMillis());
		calendar.setTime(date);
		appendTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)).append('.');
		appendTwoDigits(calendar.get(Calendar.MONTH) + 1).append(' ');
		appendTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)).append(':');
		appendTwoDigits(calendar.get(Calendar.MINUTE)).append(':');
		appendTwoDigits(calendar.get(Calendar.SECOND)).append(']');
		String threadName = Thread.currentThread().toString();
		/*
		 * Extract the thread id: the text after the later of the first '['
		 * and the first '-', up to the first ','.
		 */
		int start = 1 + Math.max(threadName.indexOf('['),
				threadName.indexOf('-'));
		String id = threadName.substring(start, threadName.indexOf(','));
		buffer.append('[').append(id).append(']');
		// Free memory in kilobytes, for example 524288 bytes gives "512kb".
		buffer.append('[').append(runtime.freeMemory() >> 10).append("kb] ");
		buffer.append(message);
		if (e != null)
			buffer.append(" [").append(e.toString()).append(']');
		String text = buffer.toString();
		/*
		 * Recreate the buffer once it has grown past 256 characters and
		 * suggest a GC run.
		 */
		if (buffer.length() > 256) {
			buffer = new StringBuffer(256);
			System.gc();
		}
		/* Echo to the console. */
		if (PlatformInfo.flags[8] && level <= instance.level) {
			// Levels 0 to 2 go to stderr, higher levels to stdout.
			if (level > 2)
				System.out.println(text);
			else
				System.err.println(text);
			/* Print out stack trace if present. */
			if (e != null)
				e.printStackTrace();
		}
		/* Store the line in the ring buffer. */
		instance.addLine(level, text);
	}

	private static final StringBuffer appendTwoDigits(int value) {
		// Zero-pads to two digits, for example 7 becomes "07".
		if (value < 10)
			buffer.append('0');
		return buffer.append(value);
	}

	private void addLine(int level, String line) {
		synchronized (lines) {
			int index = startIndex + count;
			if (index >= MAX_ENTRIES)
				index -= MAX_ENTRIES;
			lines[index] = line;
			// When full, the new line has just overwritten the oldest, so the start moves on and
			// count stays at 200.
			if (count > 0 && startIndex == index) {
				if (++startIndex >= MAX_ENTRIES)
					startIndex = 0;
			} else
				count++;
			// The listener is notified while the lock on lines is held.
			if (listener != null)
				listener.onEntryAdded(this);
		}
	}

	public static Log getInstance() {
		return Log.INSTANCE;
	}

	public String getPrefix() {
		StringBuffer buffer = new StringBuffer();
		// Holding the lock keeps the ring from shifting while the lines are copied. Lines are
		// numbered from 1.
		synchronized (instance.lines) {
			int count = instance.count;
			for (int i = 0; i < count; i++)
				buffer.append(i + 1).append(instance.getLine(i)).append("\n");
		}
		return buffer.toString();
	}

	/**
	 * Logs the current amount of free memory and the change since the last
	 * call.
	 */
	public static void logFreeMemory() {
		logFreeMemoryLabeled("");
	}

	public static void logFreeMemoryLabeled(String label) {
		long freeMemory = runtime.freeMemory();
		// The bracketed value is positive when memory dropped since the last call. The first call
		// compares against 0.
		Log.warn("Free memory " + label + " " + freeMemory + " ["
				+ (lastFreeMemory - freeMemory) + "]");
		lastFreeMemory = freeMemory;
	}

}
