/*
 * Defines typed result and error codes, each wrapping one int that its string form, hash and
 * equality all read. Two instances with the same number are equal, so a code built elsewhere in
 * the package compares equal to the named constant. A switch on hashCode() therefore acts as a
 * switch on the number, as describeError does. Named constants cover only some numbers; the static
 * block creates the rest, in ascending order.
 */
package unnamed;

public final class ResultCode {
	/**
	 * These four are set by their own initializers, which run before the static block because they
	 * come first in the source.
	 */
	public static final ResultCode DEFAULT = new ResultCode(0);
	public static final ResultCode BUSY = new ResultCode(100);
	public static final ResultCode CANCELLED = new ResultCode(101);
	public static final ResultCode TIMEOUT = new ResultCode(102);
	public static final ResultCode FAILED;
	public static final ResultCode DENIED;
	public static final ResultCode NOT_FOUND;
	public static final ResultCode INVALID;
	public static final ResultCode MAIL_LIST;
	public static final ResultCode MAIL_READ;
	public static final ResultCode MAIL_SAVE;
	public static final ResultCode MAIL_DELETE;
	public static final ResultCode MAIL_MOVE;
	public static final ResultCode SYNC;
	public static final ResultCode CALENDAR_REFRESH;
	public static final ResultCode SETTINGS;
	public static final ResultCode ONLINE;
	public static final ResultCode IGNORED;
	public static final ResultCode UNSUPPORTED;
	public static final ResultCode NOT_CONNECTED;
	public static final ResultCode RETRIABLE;
	public static final ResultCode LOGIN_FAILED;
	public static final ResultCode ABOUT;
	public static final ResultCode LOGIN;
	public static final ResultCode MAIL_SEND;
	
	/**
	 * Package-visible, so code in this package can read the number directly.
	 */
	int code;
	
	// Codes without a constant of their own are created but not kept.
	static {
		// Numbers fall in the ranges 100–108, 200–206, 300–320, 400 and 500–512, followed by
		// scattered values from 1000 to 5003; each named constant is a single value within them.
		IGNORED = new ResultCode(103);
		FAILED = new ResultCode(104);
		DENIED = new ResultCode(105);
		NOT_FOUND = new ResultCode(106);
		INVALID = new ResultCode(107);
		UNSUPPORTED = new ResultCode(108);
		NOT_CONNECTED = new ResultCode(200);
		RETRIABLE = new ResultCode(201);
		new ResultCode(202);
		new ResultCode(203);
		new ResultCode(204);
		new ResultCode(205);
		new ResultCode(206);
		MAIL_LIST = new ResultCode(300);
		new ResultCode(301);
		new ResultCode(302);
		new ResultCode(303);
		MAIL_READ = new ResultCode(304);
		LOGIN_FAILED = new ResultCode(305);
		ABOUT = new ResultCode(306);
		LOGIN = new ResultCode(307);
		MAIL_SAVE = new ResultCode(308);
		MAIL_SEND = new ResultCode(309);
		new ResultCode(310);
		new ResultCode(311);
		new ResultCode(312);
		new ResultCode(313);
		new ResultCode(314);
		MAIL_DELETE = new ResultCode(315);
		MAIL_MOVE = new ResultCode(316);
		new ResultCode(317);
		new ResultCode(318);
		new ResultCode(319);
		new ResultCode(320);
		SYNC = new ResultCode(400);
		new ResultCode(500);
		new ResultCode(501);
		new ResultCode(502);
		new ResultCode(503);
		new ResultCode(504);
		new ResultCode(505);
		new ResultCode(506);
		new ResultCode(507);
		new ResultCode(508);
		new ResultCode(509);
		CALENDAR_REFRESH = new ResultCode(510);
		new ResultCode(511);
		new ResultCode(512);
		new ResultCode(1000);
		new ResultCode(1001);
		new ResultCode(1002);
		new ResultCode(1003);
		new ResultCode(1004);
		new ResultCode(1005);
		new ResultCode(1008);
		new ResultCode(1011);
		new ResultCode(1014);
		new ResultCode(1015);
		new ResultCode(1016);
		new ResultCode(1020);
		new ResultCode(1023);
		new ResultCode(1024);
		new ResultCode(1036);
		new ResultCode(1037);
		new ResultCode(1038);
		new ResultCode(1039);
		new ResultCode(1040);
		new ResultCode(1050);
		new ResultCode(2000);
		new ResultCode(2010);
		new ResultCode(2011);
		new ResultCode(2012);
		new ResultCode(2013);
		new ResultCode(2014);
		new ResultCode(2015);
		new ResultCode(2099);
		new ResultCode(2100);
		new ResultCode(2101);
		new ResultCode(2102);
		new ResultCode(2103);
		new ResultCode(2105);
		new ResultCode(2106);
		new ResultCode(2107);
		new ResultCode(2108);
		new ResultCode(2109);
		new ResultCode(2110);
		new ResultCode(2111);
		new ResultCode(2112);
		new ResultCode(2113);
		new ResultCode(2114);
		new ResultCode(2115);
		new ResultCode(2199);
		new ResultCode(2200);
		new ResultCode(2221);
		new ResultCode(2240);
		new ResultCode(2241);
		new ResultCode(2242);
		new ResultCode(2243);
		new ResultCode(2261);
		new ResultCode(2320);
		new ResultCode(2321);
		new ResultCode(2322);
		new ResultCode(2323);
		new ResultCode(2361);
		new ResultCode(2362);
		new ResultCode(2363);
		new ResultCode(2364);
		new ResultCode(2431);
		new ResultCode(2432);
		new ResultCode(2433);
		new ResultCode(2601);
		new ResultCode(2781);
		new ResultCode(2782);
		new ResultCode(2801);
		new ResultCode(2802);
		new ResultCode(2803);
		new ResultCode(3000);
		new ResultCode(3001);
		new ResultCode(3002);
		new ResultCode(3003);
		new ResultCode(3004);
		SETTINGS = new ResultCode(3005);
		new ResultCode(3006);
		ONLINE = new ResultCode(3100);
		new ResultCode(4001);
		new ResultCode(4002);
		new ResultCode(5001);
		new ResultCode(5002);
		new ResultCode(5003);
	}
	
	/**
	 * Package-private, so new codes can be created only inside this package.
	 */
	ResultCode(int code) {
		this.code = code;
	}
	
	/**
	 * For example, FAILED gives "104", which is the key describeError passes to StringTable.
	 */
	public final String toString() {
		return Integer.toString(code);
	}
	
	/**
	 * The number itself is the hash, so equal codes hash alike; for example, FAILED hashes to 104.
	 */
	public final int hashCode() {
		return code;
	}
	
	/**
	 * Null or an object of any other type gives false; otherwise only the numbers are compared.
	 */
	public final boolean equals(Object obj) {
		if (!(obj instanceof ResultCode)) {
			return false;
		}
		ResultCode rcode = (ResultCode) obj;
		return (rcode.code == code);
	}
}
