/*
 * Builds one MySimpleTimeZone from the recorder's rule array and answers calendar and DST
 * questions for epoch milliseconds in that zone. The object is parcelable through its rule array
 * alone.
 */
package com.melsalix.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Local time on the recorder. The DST rule repeats every year, so one zone serves any time.
 */
public class MyTimeZoneManager implements Parcelable {
	private final int[] rule;
	private final MySimpleTimeZone zone;

	/** rule as in {@link MySimpleTimeZone#MySimpleTimeZone(int[])}. */
	public MyTimeZoneManager(int[] rule) {
		this.rule = rule;
		zone = new MySimpleTimeZone(rule);
	}

	public Calendar getCalendar(long ms) {
		// The calendar carries the recorder's zone, so its fields read as recorder local time with
		// DST applied.
		Calendar calendar = new GregorianCalendar(zone);
		calendar.setTimeInMillis(ms);
		return calendar;
	}

	public boolean isDateAmongDST(long ms) {
		return zone.inDaylightTime(new Date(ms));
	}

	public MySimpleTimeZone getTimezone(long ms) {
		return zone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the rule goes into the parcel; createFromParcel passes it to the constructor, which
		// builds the zone again.
		dest.writeIntArray(rule);
	}

	public static final Parcelable.Creator<MyTimeZoneManager> CREATOR = new Parcelable.Creator<MyTimeZoneManager>() {
		@Override
		public MyTimeZoneManager createFromParcel(Parcel in) {
			return new MyTimeZoneManager(in.createIntArray());
		}

		@Override
		public MyTimeZoneManager[] newArray(int size) {
			return new MyTimeZoneManager[size];
		}
	};
}
