/*
 * Writes log lines to standard output, each tagged with a one-letter level name and the current
 * thread. Every static helper routes through the shared instance's write method. The mode, reset
 * and prefix hooks do nothing, and the level checks always report enabled.
 */
package unnamed;

public class Log {

	/**
	 * Indexed by the level passed to write; a level outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] LEVEL_NAMES = {
			"S",
			"F",
			"E",
			"W",
			"I",
			"D",
			"T",
			"f",
	};

	public static Log INSTANCE = new Log();

	/**
	 * Where log lines go; callers flush it before long work so nothing is held back.
	 */
	public static final java.io.PrintStream output = System.out;

	public Log() {
	}

	public void setMode(byte mode) {

	}

	public void reset() {

	}

	public static Log getInstance() {
		return INSTANCE;
	}

	public String getPrefix() {
		return "";
	}

	public static void verbose(Object message) {
		getInstance().write(7, null, message.toString(), null);
	}

	public static void debug(Object message) {
		getInstance().write(6, null, message.toString(), null);
	}

	public static void info(Object message) {
		getInstance().write(5, null, message.toString(), null);
	}

	public static void warn(Object message) {
		getInstance().write(4, null, message.toString(), null);
	}

	public static void error(Object message) {
		getInstance().write(3, null, message.toString(), null);
	}

	public static void fatal(Object message) {
		getInstance().write(2, null, message.toString(), null);
	}

	public static void verbose(Object message, Throwable e) {
		getInstance().write(6, null, message.toString(), e);
	}

	public static void debug(Object message, Throwable e) {
		getInstance().write(5, null, message.toString(), e);
	}

	public static void info(Object message, Throwable e) {
		getInstance().write(4, null, message.toString(), e);
	}

	public static void warn(Object message, Throwable e) {
		getInstance().write(3, null, message.toString(), e);
	}

	public static void error(Object message, Throwable e) {
		getInstance().write(2, null, message.toString(), e);
	}

	/**
	 * Always true, so guards such as if (Log.isVerbose()) never skip a call.
	 */
	public static boolean isVerbose() {
		return true;
	}

	public static boolean isDebug() {
		return true;
	}

	public static boolean isInfo() {
		return true;
	}

	// level is an index into LEVEL_NAMES
	public void write(int level, String tag, String message, Throwable throwable) {
		// For level 5 and message "x" on a thread whose toString is T, the line is [D][T]x, with
		// [throwable] appended when one is given.
		String logMessage = "[" + LEVEL_NAMES[level] + "]" + "[" + Thread.currentThread().toString() + "]";
		logMessage += message;
		if (throwable != null) {
			logMessage += "[" + throwable + "]";
		}
		output.println(logMessage);
	}

}
