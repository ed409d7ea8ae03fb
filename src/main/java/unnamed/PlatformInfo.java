/*
 * Reads device and application properties once through ClientCore in initPlatform and exposes
 * them, together with derived vendor and capability flags, as static fields. Vendor flags come
 * from substrings of the lowercased microedition.platform and of the manufacturer property.
 * Capability flags come from the version parsed out of the Sony Ericsson Java platform property.
 * The results are logged, and when the Sony Ericsson network status property exists,
 * updateNetworkStatus sets the remembered network state.
 */
package unnamed;

public final class PlatformInfo {
	public static boolean minimizable;
	public static boolean autostartable;
	public static boolean eventMenu;
	public static boolean roaming;
	private static boolean networkOnline = false;
	public static boolean hasFileConnection;
	private static boolean hasSonyNetStatus;
	public static String platform;
	public static String locales;
	public static String platformModel;
	private static String jackknifeOpen;
	public static String javaPlatform;
	public static String relayHost;
	public static String relayPort;
	public static String validateMsisdn;
	public static String deviceFeature;
	public static String vendor;
	public static String logPath;
	private static String manufacturer;
	public static boolean sonyEricsson;
	public static boolean nokia;
	public static boolean motorola;
	public static boolean samsung;
	public static boolean sanyo;
	public static boolean lg;
	public static boolean isKnownDevice;
	public static boolean oldSonyEricsson;
	public static boolean notNokia;
	/**
	 * Device feature flags from the device_feature property, set by DateUtils.loadDayFlags.
	 */
	public static final boolean[] flags = new boolean[30];

	public static void initPlatform() {
		ClientCore accountManager = ClientCore.getInstance();
		accountManager.getSystemProperty("microedition.pim.version");
		hasFileConnection = accountManager
				.getSystemProperty("microedition.io.file.FileConnection.version") != null;

		hasSonyNetStatus = accountManager
				.getSystemProperty("com.sonyericsson.net.status") != null;

		// toLowerCase is called directly, so microedition.platform must not be null here.
		platform = accountManager.getSystemProperty("microedition.platform")
				.toLowerCase();

		accountManager.getProperty("platform");

		locales = accountManager.getProperty("locales");

		platformModel = accountManager.getProperty("platform_model");

		jackknifeOpen = accountManager
				.getSystemProperty("com.sonyericsson.jackknifeopen");

		javaPlatform = accountManager
				.getSystemProperty("com.sonyericsson.java.platform");

		relayHost = accountManager.getProperty("relay_host");

		relayPort = accountManager.getProperty("relay_port");

		validateMsisdn = accountManager.getProperty("validate_msisdn");

		deviceFeature = accountManager.getProperty("device_feature");

		vendor = accountManager.getProperty("vendor");

		logPath = accountManager.getProperty("log_path");
		// Concatenating with "" turns a null property into the text "null", so the later indexOf
		// checks never see null.
		manufacturer = ""
				+ accountManager.getSystemProperty("sprint.device.manufacturer");
		manufacturer = manufacturer.toLowerCase();

		("" + accountManager.getSystemProperty("sprint.device.model"))
				.toLowerCase();

		sonyEricsson = platform.startsWith("sonyericsson");

		nokia = platform.indexOf("nokia") != -1 ? true : false;

		motorola = (platform.indexOf("motorola") != -1)
				|| (manufacturer.indexOf("motorola") != -1) ? true : false;

		samsung = (platform.indexOf("samsung") != -1)
				|| (manufacturer.indexOf("samsung") != -1) ? true : false;

		sanyo = (platform.indexOf("sanyo") != -1)
				|| (manufacturer.indexOf("sanyo") != -1) ? true : false;

		// Any platform or manufacturer text containing "lg" counts, wherever it appears.
		lg = (platform.indexOf("lg") != -1) || (manufacturer.indexOf("lg") != -1) ? true
				: false;

		isKnownDevice = (sonyEricsson || lg || nokia || samsung || motorola || sanyo);

		// For Sony Ericsson this reads the number between the first '-' and the first '.', or up
		// to index 3 when the '.' comes at or before it. "JP-8.4" gives 8, so the flag is false.
		// Nokia devices are never flagged, and all devices that are neither Nokia nor Sony
		// Ericsson always are.
		oldSonyEricsson = !nokia
				&& (!sonyEricsson
						|| javaPlatform == null
						|| javaPlatform.length() <= 0 || Integer
								.parseInt(javaPlatform.substring(javaPlatform
										.indexOf("-") + 1, javaPlatform
										.indexOf(".") > 3 ? javaPlatform
										.indexOf(".") : 3)) < 8);

		notNokia = !nokia;

		// parse version string
		int version = 0;
		int revision = 0;
		if (javaPlatform != null) {
			try {
				// Version is the digits from the first digit to the first '.', revision up to the next '.';
				// "JP-7.5" gives 7 and 5. Bad numbers leave whatever was parsed before, with zero
				// as default.
				int verstart = DateUtils.indexOfDigit(javaPlatform, 0);
				if (verstart >= 0) {
					int verend = javaPlatform.indexOf('.', verstart);
					version = Integer.parseInt(javaPlatform.substring(
							verstart,
							verend > 0 ? verend : javaPlatform.length()));
					if (verend > 0)
						revision = Integer.parseInt(javaPlatform.substring(
								verend + 1,
								javaPlatform.indexOf('.', verend + 1) > 0 ? javaPlatform
										.indexOf('.', verend + 1) : javaPlatform.length()).trim());
				}
			} catch (final NumberFormatException e) {
			} // ignore
		}

		// For example, Sony Ericsson version 7 revision 3 sets minimizable, autostartable and
		// roaming but not eventMenu, which needs revision 5.
		minimizable = ((jackknifeOpen != null) && jackknifeOpen.length() > 0)
				|| ((version >= 6) && sonyEricsson);

		autostartable = sonyEricsson && version >= 7;

		eventMenu = sonyEricsson && (version >= 8 || version == 7 && revision >= 5);

		roaming = sonyEricsson && (version >= 8 || version == 7 && revision >= 3);

		Log.warn("Platform properties:");
		Log.warn("Platform:          " + platform);
		Log.warn("Product version:   7.3(alpha)");
		Log.warn("Build version      18.31.7863[0]");
		Log.warn("Java Platform:     " + javaPlatform);
		Log.warn("Java version:      " + version + "." + revision);
		Log.warn("Minimizable:       " + minimizable);
		Log.warn("Autostartable:     " + autostartable);
		Log.warn("Event menu:        " + eventMenu + " / build:"
				+ flags[10]);
		Log.warn("Roaming detection: " + roaming);

		if (hasSonyNetStatus) {
			updateNetworkStatus();
		}
	}

	/**
	 * Reads the property through System.getProperty on each call. "home plmn" clears the
	 * remembered state and returns false, "no network" returns the last remembered state, and any
	 * other text sets and returns true. A missing property returns false without changing the
	 * state.
	 */
	public static boolean updateNetworkStatus() {
		String s = System.getProperty("com.sonyericsson.net.status");
		if (s != null) {
			if (s.toLowerCase().equals("home plmn")) {
				networkOnline = false;
				return false;
			} else if (s.toLowerCase().equals("no network")) {
				return networkOnline;
			} else {
				networkOnline = true;
				return true;
			}
		}

		return false;
	}

}
