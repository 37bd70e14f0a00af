package com.melsalix.httpapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

public class StringResponseParserTest {

	@Test
	public void readsKeyValueLinesAndDecodesValues() {
		Map<String, String> map = StringResponseParser.Companion.parseStringBodyToMap(
				"return_code=0x00000000\r\nlogin_group=ADMIN\r\nsysdb_cam_title=Front%20door\r\nno value here\r\n");

		assertEquals("0x00000000", map.get("return_code"));
		assertEquals("ADMIN", map.get("login_group"));
		assertEquals("Front door", map.get("sysdb_cam_title"));
		assertEquals(3, map.size());
	}

	@Test
	public void readsInfoJsAssignmentsWithoutQuotes() {
		Map<String, String> map = StringResponseParser.Companion.parseInfoJSToMap(
				"INFO_MODEL='NR-16';\nINFO_DVRCHANNEL='16';\nINFO_CAMTITLE[0]='';\n");

		assertEquals("NR-16", map.get("INFO_MODEL"));
		assertEquals("16", map.get("INFO_DVRCHANNEL"));
		assertEquals("", map.get("INFO_CAMTITLE[0]"));
		assertFalse(map.containsKey("INFO_VENDOR"));
	}

	@Test
	public void readsBasicAndDigestChallenges() {
		assertEquals("Basic", StringResponseParser.Companion
				.parseHeaderAuthenticateField("Basic realm=\"SmartView\"").get("method"));
		Map<String, String> digest = StringResponseParser.Companion
				.parseHeaderAuthenticateField("Digest realm=\"SmartView\", nonce=\"abc123\", qop=\"auth\"");
		assertEquals("Digest", digest.get("method"));
		assertEquals("abc123", digest.get("nonce"));
		assertEquals("MD5", digest.get("algorithm"));
	}
}
