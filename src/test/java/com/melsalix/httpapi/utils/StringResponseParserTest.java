/*
 * Checks StringResponseParser's three readers: CRLF key=value bodies, info.js style quoted
 * assignments, and WWW-Authenticate challenges. It also checks the Digest header that
 * GetChallengeHeaderToken builds, recomputing the expected response hash independently with okio's
 * md5 and sha256.
 */
package com.melsalix.httpapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.ByteString;

import org.junit.Test;

public class StringResponseParserTest {

	@Test
	public void readsKeyValueLinesAndDecodesValues() {
		Map<String, String> map = StringResponseParser.Companion.parseStringBodyToMap(
				"return_code=0x00000000\r\nlogin_group=ADMIN\r\nsysdb_cam_title=Front%20door\r\nno value here\r\n");

		assertEquals("0x00000000", map.get("return_code"));
		assertEquals("ADMIN", map.get("login_group"));
		assertEquals("Front door", map.get("sysdb_cam_title"));
		// The line without an equals sign is dropped, which leaves exactly three entries.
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
		// The challenge names no algorithm, yet MD5 is reported, so the parser fills that in as
		// the default.
		assertEquals("MD5", digest.get("algorithm"));
	}

	@Test
	public void readsAnUnquotedAlgorithmToken() {
		Map<String, String> digest = StringResponseParser.Companion
				.parseHeaderAuthenticateField("Digest realm=\"SmartView\", nonce=\"abc123\", algorithm=MD5, qop=\"auth\"");
		assertEquals("MD5", digest.get("algorithm"));
		assertEquals("SmartView", digest.get("realm"));
	}

	@Test
	public void digestAnswersAListOfQopOptionsWithAuth() throws Exception {
		// The cnonce is random, so it is read back from the header before the expected hash is
		// rebuilt. Only auth is picked from the offered list, and it enters the hash with nonce
		// count 00000001.
		String header = GetChallengeHeaderToken.Companion.digest("MD5", "admin", "1234", "SmartView", "abc123", "/cgi-bin/x", "GET", "auth,auth-int", "");
		String cnonce = field(header, "cnonce");
		String ha1 = md5("admin:SmartView:1234"), ha2 = md5("GET:/cgi-bin/x");
		assertEquals(md5(ha1 + ":abc123:00000001:" + cnonce + ":auth:" + ha2), field(header, "response"));
		assertTrue(header, header.endsWith(" qop=auth"));
	}

	@Test
	public void digestWithSha256TakesThePlainHa1() throws Exception {
		// With SHA-256, HA1 is the plain hash of user:realm:password, and the same hash function
		// builds HA2 and the response.
		String header = GetChallengeHeaderToken.Companion.digest("SHA-256", "admin", "1234", "SmartView", "abc123", "/cgi-bin/x", "GET", "auth", "");
		String cnonce = field(header, "cnonce");
		String ha1 = sha256("admin:SmartView:1234"), ha2 = sha256("GET:/cgi-bin/x");
		assertEquals(sha256(ha1 + ":abc123:00000001:" + cnonce + ":auth:" + ha2), field(header, "response"));
	}

	private static String field(String header, String name) {
		// Matches only lowercase hex right after a space and the name, so a quoted value would
		// fail the find; cnonce and response must therefore be written unquoted.
		Matcher m = Pattern.compile(" " + name + "=([0-9a-f]+)").matcher(header);
		assertTrue(header, m.find());
		return m.group(1);
	}

	private static String md5(String s) { return ByteString.encodeUtf8(s).md5().hex(); }

	private static String sha256(String s) { return ByteString.encodeUtf8(s).sha256().hex(); }
}
