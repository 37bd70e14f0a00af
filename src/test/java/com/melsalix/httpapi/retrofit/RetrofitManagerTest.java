/*
 * Drives RetrofitManager against a local MockWebServer. Recorder calls must answer the server's
 * 401 challenge and return text that StringResponseParser splits into key-value pairs. Cloud and
 * log calls take their base URL from the nviewer.ipex.url and nviewer.ima.url system properties.
 * Each test queues canned responses in the order the client will ask for them, runs the call
 * synchronously with execute, then reads the recorded requests back with takeRequest. The
 * properties are cleared after each test so they cannot leak into the next one.
 */
package com.melsalix.httpapi.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsalix.httpapi.body.ipex.PostUcgInfoUserRequest;
import com.melsalix.httpapi.body.ipex.PostUcgInfoUserResponse;
import com.melsalix.httpapi.utils.StringResponseParser;

import com.melsalix.httpapi.body.LogClientConnectionRequest;

import java.net.InetAddress;
import java.util.Base64;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class RetrofitManagerTest {
	private final MockWebServer server = new MockWebServer();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which the tests read back through getPort or
		// url.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	@After
	public void stop() throws Exception {
		System.clearProperty("nviewer.ipex.url");
		System.clearProperty("nviewer.ima.url");
		server.shutdown();
	}

	@Test
	public void recorderCallAnswersTheBasicChallengeAndReadsKeyValueLines() throws Exception {
		// The first reply is a 401 carrying a Basic challenge, so the client must retry. The
		// second reply is what the call finally returns.
		server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"SmartView\""));
		server.enqueue(new MockResponse().setBody("return_code=0x00000000\r\nlogin_group=MANAGER\r\nact_vloss=0100\r\n"));
		String baseURL = "http://127.0.0.1:" + server.getPort();

		Response<String> response = new RetrofitManager().fetch(baseURL, "admin", "1234").request("get_live.live.status").execute();
		Map<String, String> map = StringResponseParser.Companion.parseStringBodyToMap(response.body());

		assertEquals(200, response.code());
		assertEquals("MANAGER", map.get("login_group"));
		assertEquals("0100", map.get("act_vloss"));
		// takeRequest returns requests in arrival order: the first went out without credentials,
		// and the retry carries them.
		RecordedRequest first = server.takeRequest();
		assertEquals("/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status", first.getPath());
		assertNull(first.getHeader("Authorization"));
		assertEquals("Basic YWRtaW46MTIzNA==", server.takeRequest().getHeader("Authorization"));
	}

	@Test
	public void cloudCallGoesToTheConfiguredBaseUrlWithTheToken() throws Exception {
		System.setProperty("nviewer.ipex.url", server.url("/").toString());
		server.enqueue(new MockResponse().setBody("{\"code\":401,\"data\":[]}"));

		Response<PostUcgInfoUserResponse> response = new RetrofitManager().enqueueIpexLoginCheck()
				.request("token-1", new PostUcgInfoUserRequest("alice")).execute();

		assertEquals(401, response.body().getCode());
		RecordedRequest request = server.takeRequest();
		assertEquals("POST", request.getMethod());
		assertEquals("/api/ucg/list", request.getPath());
		assertEquals("token-1", request.getHeader("X-AUTH-TOKEN"));
		assertEquals("{\"SequriID\":\"alice\"}", request.getBody().readUtf8());
	}

	private void enqueueBasicChallengeThen(String body) {
		server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"SmartView\""));
		server.enqueue(new MockResponse().setBody(body));
	}

	@Test
	public void recorderCallKeepsPlusAndPercentForTheParser() throws Exception {
		// The body is sent with its escapes intact. A%2B must become A+B, and 100%25+done must
		// become 100% done, so a bare + decodes to a space. This works only if the client passes
		// the body to the parser unchanged.
		enqueueBasicChallengeThen("return_code=0x00000000\r\nsysdb_cam_title=A%2BB\r\nlog0=100%25+done\r\n");

		Response<String> response = new RetrofitManager().fetch("http://127.0.0.1:" + server.getPort(), "admin", "1234")
				.request("get_live.live.status").execute();
		Map<String, String> map = StringResponseParser.Companion.parseStringBodyToMap(response.body());

		assertEquals("A+B", map.get("sysdb_cam_title"));
		assertEquals("100% done", map.get("log0"));
	}

	@Test
	public void severalChallengesWithoutMd5AnswerTheFirst() throws Exception {
		// One 401 carries two challenges, Basic first and then a SHA-256 Digest. The retry must
		// still carry a Basic header.
		server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"SmartView\"")
				.addHeader("WWW-Authenticate", "Digest realm=\"SmartView\", nonce=\"abc123\", algorithm=SHA-256, qop=\"auth\""));
		server.enqueue(new MockResponse().setBody("return_code=0x00000000\r\n"));

		Response<String> response = new RetrofitManager().fetch("http://127.0.0.1:" + server.getPort(), "admin", "1234")
				.request("get_live.live.status").execute();

		assertEquals(200, response.code());
		server.takeRequest();
		assertEquals("Basic YWRtaW46MTIzNA==", server.takeRequest().getHeader("Authorization"));
	}

	@Test
	public void jsonCallAfterATextCallWithNewCredentialsUsesThem() throws Exception {
		String baseURL = "http://127.0.0.1:" + server.getPort();
		// Three challenge-and-reply pairs are queued. The JSON calls get {}, and the text call
		// between them gets a key-value body, so six requests are recorded in all.
		for (int i = 0; i < 3; i++) enqueueBasicChallengeThen(i == 1 ? "return_code=0x00000000\r\n" : "{}");
		RetrofitManager manager = new RetrofitManager();

		manager.requestInfoDeviceToCamera(baseURL, "admin", "1234").request().execute();
		manager.fetch(baseURL, "admin", "5678").request("get_live.live.status").execute();
		manager.requestInfoDeviceToCamera(baseURL, "admin", "5678").request().execute();

		// The first five requests are skipped. The sixth is the retry of the last JSON call, and
		// it must carry the password given to the text call, not the first one.
		for (int i = 0; i < 5; i++) server.takeRequest();
		assertEquals("Basic YWRtaW46NTY3OA==", server.takeRequest().getHeader("Authorization"));
	}

	@Test
	public void connectionLogOfASecondDeviceLogsInAsThatDevice() throws Exception {
		System.setProperty("nviewer.ima.url", server.url("/").toString());
		enqueueBasicChallengeThen("{}");
		enqueueBasicChallengeThen("{}");
		RetrofitManager manager = new RetrofitManager();

		for (String mac : new String[] { "001A2B3C4D5E", "00AABBCCDDEE" }) {
			manager.requestLogClientConnection(mac).request(new LogClientConnectionRequest(1, 0, mac, "", "phone", 35, "1.0", "wifi", 10)).execute();
		}

		server.takeRequest();
		server.takeRequest();
		server.takeRequest();
		// The fourth request is the second device's retry. substring(6) drops the "Basic " prefix
		// before decoding, and the decoded user must be the second MAC.
		String login = new String(Base64.getDecoder().decode(server.takeRequest().getHeader("Authorization").substring(6)));
		assertTrue(login, login.startsWith("00AABBCCDDEE:"));
	}
}
