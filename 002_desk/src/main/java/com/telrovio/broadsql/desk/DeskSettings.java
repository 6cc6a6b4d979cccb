/*
 * Reads the BroadSQL Desk options from INI values through a key lookup function and turns them
 * into typed settings with fallbacks. Each getter looks up the raw string on every call, parses it
 * with parseOnOff or parseIntegerWithin, and uses the fallback when the value is missing,
 * unreadable or out of range. getWebSettingNotices runs the same parsers to produce one message
 * per value that is set but not understood, so the getters and the notices agree on what is
 * invalid.
 */
package com.telrovio.broadsql.desk;

import com.telrovio.broadsql.controller.shell.ConsoleSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * BroadSQL Desk settings read from the INI file, with their defaults and the
 * notices on values that cannot be understood.
 *
 * The settings are read anew at each call.
 */
public final class DeskSettings {

	/** INI keys. */
	public static final String WEB_WORKSPACE = "WebWorkspace";
	public static final String WEB_OPEN_BROWSER = "WebOpenBrowser";
	public static final String WEB_CONFIRMATION_TIMEOUT = "WebConfirmationTimeout";
	public static final String WEB_MAX_ROWS_ON_SCREEN = "WebMaxRowsOnScreen";

	/** Values used when nothing is set or the value cannot be understood. */
	public static final boolean WEB_WORKSPACE_FALLBACK = true;
	public static final boolean WEB_OPEN_BROWSER_FALLBACK = true;
	public static final int WEB_CONFIRMATION_TIMEOUT_FALLBACK = 120;
	/**
	 * Bounds are inclusive: 10 and 3600 are accepted, while 9 or 3601 fall back to 120.
	 */
	public static final int WEB_CONFIRMATION_TIMEOUT_MIN = 10;
	public static final int WEB_CONFIRMATION_TIMEOUT_MAX = 3600;
	public static final int WEB_MAX_ROWS_ON_SCREEN_FALLBACK = 1000;
	/**
	 * Rows range from 1 to 5000; the minimum 1 is written inline at its two uses.
	 */
	public static final int WEB_MAX_ROWS_ON_SCREEN_MAX = 5000;

	/** Returns the INI value for a key; null if not set. */
	private final Function<String, String> source;

	public DeskSettings(Function<String, String> source) {
		// A null source is replaced by one that knows no key, so every setting takes its fallback
		// and no notice is produced.
		this.source = source == null ? key -> null : source;
	}

	public static DeskSettings of(ConsoleSettings settings) {
		// Only a method reference is kept; the console's INI values are read when each getter
		// runs, not here.
		return new DeskSettings(settings::getIniValue);
	}

	private String raw(String key) {
		return source.apply(key);
	}

	/** ON (the default): BroadSQL Desk can be opened; OFF: turned off. */
	public boolean isWebWorkspaceEnabled() {
		Boolean parsed = parseOnOff(raw(WEB_WORKSPACE));
		return parsed != null ? parsed : WEB_WORKSPACE_FALLBACK;
	}

	/** ON (the default): DESK opens BroadSQL Desk in the browser. */
	public boolean isWebOpenBrowser() {
		Boolean parsed = parseOnOff(raw(WEB_OPEN_BROWSER));
		return parsed != null ? parsed : WEB_OPEN_BROWSER_FALLBACK;
	}

	/** How long to wait for a confirmation. */
	public int getWebConfirmationTimeout() {
		Integer parsed = parseIntegerWithin(raw(WEB_CONFIRMATION_TIMEOUT),
				WEB_CONFIRMATION_TIMEOUT_MIN, WEB_CONFIRMATION_TIMEOUT_MAX);
		return parsed != null ? parsed : WEB_CONFIRMATION_TIMEOUT_FALLBACK;
	}

	/** How many rows to show at most on the screen. */
	public int getWebMaxRowsOnScreen() {
		Integer parsed = parseIntegerWithin(raw(WEB_MAX_ROWS_ON_SCREEN), 1, WEB_MAX_ROWS_ON_SCREEN_MAX);
		return parsed != null ? parsed : WEB_MAX_ROWS_ON_SCREEN_FALLBACK;
	}

	/** Messages on settings that cannot be understood (one per setting). */
	public List<String> getWebSettingNotices() {
		List<String> notices = new ArrayList<>();
		// The order of this array fixes the order in which notices are printed.
		for (String notice : new String[] {
				invalidOnOff(WEB_WORKSPACE, raw(WEB_WORKSPACE), WEB_WORKSPACE_FALLBACK),
				invalidOnOff(WEB_OPEN_BROWSER, raw(WEB_OPEN_BROWSER), WEB_OPEN_BROWSER_FALLBACK),
				invalidInteger(WEB_CONFIRMATION_TIMEOUT, raw(WEB_CONFIRMATION_TIMEOUT),
						WEB_CONFIRMATION_TIMEOUT_MIN, WEB_CONFIRMATION_TIMEOUT_MAX,
						WEB_CONFIRMATION_TIMEOUT_FALLBACK),
				invalidInteger(WEB_MAX_ROWS_ON_SCREEN, raw(WEB_MAX_ROWS_ON_SCREEN), 1,
						WEB_MAX_ROWS_ON_SCREEN_MAX, WEB_MAX_ROWS_ON_SCREEN_FALLBACK) }) {
			// Valid or unset settings give null and are skipped.
			if (notice != null) {
				notices.add(notice);
			}
		}
		return notices;
	}

	/** ON or OFF, case ignored; null for anything else. */
	static Boolean parseOnOff(String raw) {
		if (raw == null) {
			return null;
		}
		// Surrounding whitespace is ignored, so ' on ' counts as ON.
		String value = raw.trim();
		if ("ON".equalsIgnoreCase(value)) {
			return true;
		}
		if ("OFF".equalsIgnoreCase(value)) {
			return false;
		}
		return null;
	}

	private static String invalidOnOff(String key, String raw, boolean fallback) {
		// A blank value is treated as unset and takes the fallback silently; only text that is
		// neither ON nor OFF is reported.
		if (StringUtils.isBlank(raw) || parseOnOff(raw) != null) {
			return null;
		}
		return "Invalid BroadSQL setting '" + key + "': value '" + raw + "' is not ON or OFF. Using default "
				+ (fallback ? "ON" : "OFF") + ".";
	}

	static Integer parseIntegerWithin(String raw, int min, int max) {
		if (StringUtils.isBlank(raw)) {
			return null;
		}
		try {
			// parseInt accepts a leading sign, so '+50' gives 50, while '1.5', '1e3' or a value
			// beyond int range throws and gives null. For rows, '0' is under the minimum 1, so
			// 1000 is used.
			int value = Integer.parseInt(raw.trim());
			return value < min || value > max ? null : value;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String invalidInteger(String key, String raw, int min, int max, int fallback) {
		// Same blank rule as invalidOnOff: a non-numeric or out-of-range value is reported, an
		// empty one quietly takes the fallback.
		if (StringUtils.isBlank(raw) || parseIntegerWithin(raw, min, max) != null) {
			return null;
		}
		return "Invalid BroadSQL setting '" + key + "': value '" + raw + "' is not a whole number from " + min
				+ " to " + max + ". Using default " + fallback + ".";
	}
}
