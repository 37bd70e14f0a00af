/*
 * Tests static ITX helpers against fixed replies: the stored credential form round-trips through
 * encryption and back, info.js text fills the device fields, a live status reply is applied only
 * when its return code is zero, and a time zone reply becomes a MyTimeZoneManager. The tests write
 * shared static ITX fields, so values one test sets stay in place for the next.
 */
package com.dorvero.bigbrother.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsalix.httpapi.utils.StringResponseParser;
import com.melsalix.utils.MyTimeZoneManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric because ITX reads Build.VERSION.SDK_INT.
@RunWith(RobolectricTestRunner.class)
public class ITXTest {

	// as callers store it (String.getBytes() is UTF-8 on Android)
	private static String store(String plain) {
		// Arrays.toString gives the bracketed, comma-separated byte list, which is the text
		// DecryptBynaryToString takes back.
		return Arrays.toString(ITX.GseedEncrypte(plain.getBytes(StandardCharsets.UTF_8), plain.length()));
	}

	@Test
	public void credentialStoreRoundTripsAndEncryptedTextIsLongerThan20() {
		// Empty text decrypts to an empty string.
		assertEquals("", ITX.DecryptBynaryToString(""));
		// Cases cover empty, one character, a 19-character id and non-ASCII text.
		for (String plain : new String[] { "", "a", "admin", "nineteen-chars-id19", "\uAD00\uB9AC\uC790" }) {
			String stored = store(plain);
			// The stored text is the assertion message, so a failure shows it.
			assertTrue(stored, stored.length() > 20);
			assertEquals(plain, ITX.DecryptBynaryToString(stored));
		}
		// Text that is not a stored byte list decrypts to an empty string.
		assertEquals("", ITX.DecryptBynaryToString("1"));
	}

	@Test
	public void readsInfoJsIntoDeviceFields() {
		ITX.setDeviceInformationByInfoJS(StringResponseParser.Companion.parseInfoJSToMap(
				"INFO_MODEL='ipx_nvr';\r\nINFO_DVRCHANNEL='4';\r\nINFO_TIMEZONE='29';\r\nINFO_DATEFORMAT='2';\r\n"
						+ "INFO_TIMEFORMAT='1';\r\nINFO_DST='1';\r\nINFO_CAMTITLE[1]='Gate';\r\nINFO_COVERTCH[2]='1';\r\n"));

		assertEquals("ipx_nvr", ITX.infoModel);
		// modelName is the upper-cased INFO_MODEL.
		assertEquals("IPX_NVR", ITX.modelName);
		assertEquals(4, ITX.infoDVRChannel);
		// INFO_TIMEZONE 29 is an index into GMT_TIME, here giving GMT+09:00.
		assertEquals("GMT+09:00", ITX.GMT_TIME[ITX.infoTimeZone]);
		// Date format 2 with time format 1 gives day first and a 12-hour clock.
		assertEquals("dd/MM/yyyy hh:mm:ss a", ITX.simpleDateFormat.toPattern());
		assertEquals(1, ITX.infoDst);
		// Array keys keep their index as written: INFO_CAMTITLE[1] fills index 1 and
		// INFO_COVERTCH[2] fills index 2.
		assertEquals("Gate", ITX.infoCamTitle[1]);
		assertEquals(1, ITX.infoCovertCh[2]);
		assertEquals(0, ITX.infoCovertCh[1]);
	}

	@Test
	public void readsLiveStatusOnlyFromASuccessfulReply() {
		Map<String, String> reply = StringResponseParser.Companion.parseStringBodyToMap(
				"return_code=0x00000000\r\nact_vloss=01001\r\nact_alarm_out_dvr=10\r\nlogin_group=MANAGER\r\n"
						+ "login_usr=kim\r\narchman=1\r\nptzman=0\r\nmicman=1\r\nsysdb_tzone=7\r\ncurr_gmttime=1700000000\r\n");
		ITX.setLiveStatusData(reply, reply.get("return_code"));

		// Each character of act_vloss is one channel's flag, so "01001" gives five entries.
		assertArrayEquals(new String[] { "0", "1", "0", "0", "1" }, ITX.actVloss);
		// The channel count follows the five act_vloss flags, replacing the 4 read from info.js.
		assertEquals(5, ITX.infoDVRChannel);
		assertTrue(ITX.infoCamTitle.length >= 5 && ITX.infoCovertCh.length >= 5);
		// The two characters of act_alarm_out_dvr give two alarm outputs.
		assertEquals(2, ITX.infoAlarmAoutDVR);
		assertEquals("1", ITX.actAlarmOutDVR[0]);
		assertEquals("MANAGER", ITX.loginGroup);
		assertEquals("kim", ITX.loginUser);
		assertEquals(1, ITX.archMan);
		assertEquals(0, ITX.ptzMan);
		assertEquals(1, ITX.micMan);
		assertEquals(1, ITX.remoteMan); // missing remote right allows
		assertEquals(7, ITX.sysdbTzone);
		assertEquals(1700000000L, ITX.curr_gmttime);

		Map<String, String> failed = StringResponseParser.Companion.parseStringBodyToMap(
				"return_code=0x00000004\r\nlogin_group=USER\r\n");
		// Return code 4 leaves every field as the previous reply set it.
		ITX.setLiveStatusData(failed, failed.get("return_code"));
		assertEquals("MANAGER", ITX.loginGroup);
	}

	@Test
	public void readsTimeZoneInfoReply() {
		// GMT-5 with DST from the second Sunday of March 02:00 to the first Sunday of November 02:00
		MyTimeZoneManager manager = ITX.procTimeZone(StringResponseParser.Companion.parseStringBodyToMap(
				"tz_offset=-300\r\ndst_use=1\r\ndst_bias=60\r\ndst_start_month=3\r\ndst_start_week=2\r\n"
						+ "dst_start_wday=0\r\ndst_start_time=120\r\ndst_end_month=11\r\ndst_end_week=1\r\n"
						+ "dst_end_wday=0\r\ndst_end_time=120\r\n"));

		// The two instants are one second apart: at 02:00 local the clock jumps to 03:00, so only
		// the second is in DST.
		assertFalse(manager.isDateAmongDST(1710053999000L)); // 2024-03-10 01:59:59 local
		assertTrue(manager.isDateAmongDST(1710054000000L)); // 2024-03-10 03:00:00 local
		// dst_bias of 60 minutes becomes 3,600,000 ms of savings.
		assertEquals(3600000, manager.getTimezone(0).getDSTSavings());

		ITX.swver = "49.1.0160.58.5.1";
		ITX.getCpFromFirmwareVersion();
		assertEquals(5, ITX.aiSupportType);
		// An exact double comparison, as assertEquals on doubles needs a delta.
		assertTrue(ITX.supportAiVersion == 0.01);
	}
}
