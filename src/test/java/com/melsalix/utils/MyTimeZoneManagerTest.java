/*
 * Checks MyTimeZoneManager against a GMT+1 zone with a one-hour summer shift: isDateAmongDST must
 * switch exactly at 01:00 GMT on both changeover Sundays, and getCalendar must show local time
 * including the extra hour.
 */
package com.melsalix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class MyTimeZoneManagerTest {

	// GMT+1, DST +60 min from the last Sunday of March 02:00 to the last Sunday of October 03:00
	private final MyTimeZoneManager manager = new MyTimeZoneManager(new int[] { 60, 60, 3, 5, 0, 120, 10, 5, 0, 180 });

	@Test
	public void dstWindowFollowsTheYearlyRule() {
		// Each pair straddles a switch by one second; 01:00 GMT plus the 60-minute base offset is
		// the 02:00 local start.
		assertFalse(manager.isDateAmongDST(1711846799000L)); // 2024-03-31 00:59:59 GMT
		assertTrue(manager.isDateAmongDST(1711846800000L)); // 2024-03-31 01:00:00 GMT
		assertTrue(manager.isDateAmongDST(1729990799000L)); // 2024-10-27 00:59:59 GMT
		assertFalse(manager.isDateAmongDST(1729990800000L)); // 2024-10-27 01:00:00 GMT
		MySimpleTimeZone zone = (MySimpleTimeZone) manager.getCalendar(0).getTimeZone();
		assertEquals(3600000, zone.getDSTSavings());
		// Integer division means any start from 7,200,000 ms (02:00) up to just before 02:10
		// passes; 18 slots are 03:00.
		assertEquals(12, zone.getDstStartTime() / 600000); // 02:00 is the 13th 10-minute slot
		assertEquals(18, zone.getDstEndTime() / 600000);
	}

	@Test
	public void calendarShowsRecorderLocalMidnight() {
		Calendar winter = manager.getCalendar(1704063600000L); // 2023-12-31 23:00 GMT
		assertEquals(2024, winter.get(Calendar.YEAR));
		assertEquals(0, winter.get(Calendar.HOUR_OF_DAY));
		assertEquals(1, winter.get(Calendar.DAY_OF_MONTH));

		// 22:00 GMT plus 60 minutes base and 60 minutes DST lands exactly on local midnight of
		// July 1.
		Calendar summer = manager.getCalendar(1719784800000L); // 2024-06-30 22:00 GMT
		assertEquals(Calendar.JULY, summer.get(Calendar.MONTH));
		assertEquals(1, summer.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, summer.get(Calendar.HOUR_OF_DAY));
	}
}
