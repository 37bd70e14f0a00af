package com.dorvero.bigbrother.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One row of the recorder's event log search ("date<i>" epoch seconds, "log<i>" text). The text is
 * shown as sent; an entry about a camera names it as "CH<n>" (1-based, e.g. "Motion CH3"), which
 * makes the row playable on that channel. An empty text gives no row.
 */
public class LogItem {
	private static final Pattern CHANNEL = Pattern.compile("\\bCH(\\d+)\\b");

	private final int rowNo;
	private final long milliseconds;
	private final String logData;
	private String ch;

	public LogItem(int rowNo, long milliseconds, String text) {
		this.rowNo = rowNo;
		this.milliseconds = milliseconds;
		this.logData = Validator.isBlankOrNull(text) ? null : text.trim();
		if (logData != null) {
			Matcher m = CHANNEL.matcher(logData);
			if (m.find()) ch = String.valueOf(Integer.parseInt(m.group(1)));
		}
	}

	public int getRowNo() {
		return rowNo;
	}

	public long getMilliseconds() {
		return milliseconds;
	}

	/**
	 * The 1-based channel as a number string, or null when the entry names no camera.
	 */
	public String getCh() {
		return ch;
	}

	/**
	 * The text to list, or null when the entry has none.
	 */
	public String getLogData() {
		return logData;
	}
}
