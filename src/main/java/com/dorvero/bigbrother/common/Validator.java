package com.dorvero.bigbrother.common;

/**
 * Checks on text typed by the user or received from a device.
 */
public class Validator {

	public static boolean isBlankOrNull(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * True for an IPv6 literal without brackets or zone, e.g. "fe80::1" or "2001:db8:0:0:0:0:0:1":
	 * hex groups of 1 to 4 digits, eight of them, or fewer around a single "::". Callers read the
	 * first four characters of an accepted host, so shorter ones ("::1") are refused.
	 */
	public static boolean isIpv6(String s) {
		if (s == null || s.length() < 4 || s.indexOf(':') < 0 || s.contains(":::")) return false;
		int gap = s.indexOf("::");
		if (gap != s.lastIndexOf("::")) return false;
		String[] parts = gap < 0 ? new String[] { s } : new String[] { s.substring(0, gap), s.substring(gap + 2) };
		int groups = 0;
		for (String part : parts) {
			if (part.isEmpty()) continue;
			for (String group : part.split(":", -1)) {
				if (!group.matches("[0-9a-fA-F]{1,4}")) return false;
				groups++;
			}
		}
		return gap < 0 ? groups == 8 : groups < 8;
	}

	/**
	 * Decimal text to int, surrounding blanks ignored; null or anything else gives 0.
	 */
	public static int stringToInt(String s) {
		if (s == null) return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
