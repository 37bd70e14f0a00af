/*
 * Stand-in for the video recorder (DVR/NVR) or IP camera that the app connects to: a device that
 * cannot be had here. It is not the device's firmware: a small HTTP server on 127.0.0.1 that
 * answers the requests the app sends (paths as the app's Retrofit interfaces define them) from the
 * state it holds: users, channels, titles, model, firmware version and MAC address.
 *
 *   GET  /info/info.js                          KEY='value'; lines
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=NAME      key=value lines joined by \r\n, return_code first
 *   POST /cgi-bin/webra.fcgi?login              the camera's JSON session login
 *
 * Every request needs HTTP Basic credentials of a user it holds: without them, or with wrong ones,
 * it answers 401 with a Basic challenge (realm "SmartView"), as the device does.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class RecorderStandIn {
	public static final String SUCCESS = "0x00000000";
	public static final String AUTHENTICATION_ERROR = "0x00000004";

	/** One account of the device: its password, group (ADMIN, MANAGER or USER) and rights. */
	public static class User {
		final String password;
		final String group;
		/** archman/archusr, ptzman/ptzusr, remoteman/remoteusr, ...: 1 allowed, 0 not. */
		final Map<String, Integer> rights = new LinkedHashMap<>();

		public User(String password, String group) {
			this.password = password;
			this.group = group;
			for (String right : new String[] { "arch", "ptz", "remote", "setup", "search", "event", "mic" }) {
				rights.put(right + "man", 1);
				rights.put(right + "usr", 1);
			}
		}
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public String model = "NR-0400";
	public String vendor = "STANDIN";
	public String macAddress = "001A2B3C4D5E";
	/** model.hw.fw.cp[.ai[.api]] */
	public String firmwareVersion = "20.1.0160.1";
	public String[] cameraTitles = { "CAM1", "CAM2", "CAM3", "CAM4" };
	public int rtspPort = 554;
	private final HttpServer server;

	public RecorderStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public RecorderStandIn start() {
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String path = exchange.getRequestURI().getPath();
		User user = authenticate(exchange);
		String userId = user == null ? null : basicCredentials(exchange)[0];
		if (user == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SmartView\"");
			reply(exchange, 401, "text/plain", "return_code=" + AUTHENTICATION_ERROR + "\r\n");
		} else if (path.equals("/info/info.js")) {
			reply(exchange, 200, "application/javascript", infoJs());
		} else if (path.equals("/cgi-bin/webra.fcgi") && "login".equals(query)) {
			reply(exchange, 200, "application/json", cameraLogin(exchange));
		} else if (path.equals("/cgi-bin/webra_fcgi.fcgi") && query != null && query.startsWith("api=")) {
			String api = query.substring(4).split("&")[0];
			Map<String, String> values = api(api, userId, user);
			if (values == null) {
				reply(exchange, 404, "text/plain", "");
				return;
			}
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : values.entrySet()) {
				body.append(entry.getKey()).append('=').append(entry.getValue()).append("\r\n");
			}
			reply(exchange, 200, "text/plain", body.toString());
		} else {
			reply(exchange, 404, "text/plain", "");
		}
	}

	private String[] basicCredentials(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) return null;
		String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	private User authenticate(HttpExchange exchange) {
		String[] credentials = basicCredentials(exchange);
		if (credentials == null) return null;
		User user = users.get(credentials[0]);
		return user != null && user.password.equals(credentials[1]) ? user : null;
	}

	private String infoJs() {
		StringBuilder js = new StringBuilder();
		line(js, "INFO_MODEL", model);
		line(js, "INFO_VENDOR", vendor);
		line(js, "INFO_DVRREADY", "1");
		line(js, "INFO_DVRSTATUS", "0");
		line(js, "INFO_DVRCHANNEL", String.valueOf(cameraTitles.length));
		line(js, "INFO_DISCONNECTRESON", "0");
		line(js, "INFO_LANGUAGE", "ENG");
		line(js, "INFO_TIMEZONE", "0");
		line(js, "INFO_DATEFORMAT", "0");
		line(js, "INFO_TIMEFORMAT", "0");
		line(js, "INFO_DST", "0");
		line(js, "INFO_CAMTYPE", "0");
		line(js, "INFO_RTSPPORT", String.valueOf(rtspPort));
		for (int i = 0; i < cameraTitles.length; i++) {
			line(js, "INFO_COVERTCH[" + i + "]", "0");
			line(js, "INFO_CAMTITLE[" + i + "]", cameraTitles[i]);
		}
		line(js, "INFO_CAMTITLE_ON", "1");
		line(js, "INFO_EVENTICON_ON", "1");
		line(js, "INFO_EXISTDISK", "1");
		return js.toString();
	}

	private static void line(StringBuilder js, String key, String value) {
		js.append(key).append("='").append(value).append("';\n");
	}

	/** The key=value reply of one CGI api, or null for an api this device does not know. */
	protected Map<String, String> api(String api, String userId, User user) {
		Map<String, String> values = new LinkedHashMap<>();
		values.put("return_code", SUCCESS);
		switch (api) {
			case "get_live.live.status":
				values.put("act_vloss", "0".repeat(cameraTitles.length));
				values.put("act_alarm_out_dvr", "0");
				rights(values, userId, user);
				values.put("sysdb_cam_title", "1");
				values.put("sysdb_covert", "1");
				values.put("sysdb_tzone", "1");
				values.put("curr_gmttime", String.valueOf(System.currentTimeMillis() / 1000));
				return values;
			case "get_setup.usr.usrauthority":
				rights(values, userId, user);
				return values;
			case "get_setup.system.manage":
				values.put("swver", firmwareVersion);
				values.put("macaddr", macAddress);
				return values;
			case "get_setup.system.datetime_tzinfo":
				values.put("tz_offset", "0");
				values.put("dst_use", "0");
				return values;
			default:
				return null;
		}
	}

	private static void rights(Map<String, String> values, String userId, User user) {
		values.put("login_usr", userId);
		values.put("login_group", user.group);
		for (Map.Entry<String, Integer> right : user.rights.entrySet()) {
			values.put(right.getKey(), String.valueOf(right.getValue()));
		}
	}

	/** {"login":{"userid","passwd","maxage"}} of an account it holds gives a session. */
	private String cameraLogin(HttpExchange exchange) throws IOException {
		JsonObject login = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonObject("login");
		String userId = login.get("userid").getAsString();
		User user = users.get(userId);
		JsonObject reply = new JsonObject();
		if (user == null || !user.password.equals(login.get("passwd").getAsString())) {
			reply.addProperty("message", "Unauthorized");
			reply.addProperty("status", 401);
			return reply.toString();
		}
		JsonObject session = new JsonObject();
		session.addProperty("ISESSIONID", UUID.randomUUID().toString().replace("-", ""));
		session.addProperty("userid", userId);
		session.addProperty("permission", user.group.equals("ADMIN") ? 2 : user.group.equals("MANAGER") ? 1 : 0);
		session.addProperty("grpid", user.group);
		JsonObject data = new JsonObject();
		data.add("login", session);
		reply.addProperty("message", "OK");
		reply.addProperty("status", 200);
		reply.add("data", data);
		return reply.toString();
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}
}
