package com.melsalix.utils;

import java.util.SimpleTimeZone;

/**
 * The recorder's time zone: a GMT offset and an optional yearly DST rule.
 */
public class MySimpleTimeZone extends SimpleTimeZone {
	private final long dstStartTime;
	private final long dstEndTime;

	/**
	 * rule holds, in this order: GMT offset in minutes, DST savings in minutes (0 = no DST), then
	 * for the DST start and again for its end: month 1-12, week 1-4 or 5 for the last, weekday
	 * 0-6 from Sunday, minute of the day on the local clock.
	 */
	public MySimpleTimeZone(int[] rule) {
		super(rule[0] * 60000, "recorder");
		dstStartTime = rule[5] * 60000L;
		dstEndTime = rule[9] * 60000L;
		if (rule[1] > 0) {
			setStartRule(rule[2] - 1, rule[3] == 5 ? -1 : rule[3], rule[4] + 1, (int) dstStartTime);
			setEndRule(rule[6] - 1, rule[7] == 5 ? -1 : rule[7], rule[8] + 1, (int) dstEndTime);
			setDSTSavings(rule[1] * 60000);
		}
	}

	/** Milliseconds from local midnight to the switch into DST. */
	public long getDstStartTime() {
		return dstStartTime;
	}

	/** Milliseconds from local midnight to the switch out of DST. */
	public long getDstEndTime() {
		return dstEndTime;
	}
}
