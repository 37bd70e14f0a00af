/*
 * Stand-in for the video recorder (DVR/NVR) or IP camera that the app connects to: a device that
 * cannot be had here. It is not the device's firmware: a small HTTP server on 127.0.0.1 that
 * answers the requests the app sends (paths as the app's Retrofit interfaces define them) from the
 * state it holds: users, channels, titles, their video loss and fisheye camera, model, firmware
 * version and MAC address, and for the searches what it recorded and logged (recordings, event log,
 * AI events and groups).
 *
 *   GET  /info/info.js                          KEY='value'; lines
 *   GET  /cgi-bin/webra_fcgi.fcgi?api=NAME      key=value lines joined by \r\n, return_code first
 *   POST /cgi-bin/webra.fcgi?login              the camera's JSON session login
 *   POST /cgi-bin/webra_fcgi.fcgi?api=login     the recorder's JSON session login (data._session)
 *   POST /cgi-bin/webra_fcgi.fcgi?api=search.ai_detector   the AI detector search of a session (JSON)
 *   GET  /html/setup_*.htm, /                   the device's own web setup (plain pages)
 *
 * Every request needs HTTP Basic credentials of a user it holds: without them, or with wrong ones,
 * it answers 401 with a Basic challenge (realm "SmartView"), as the device does.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RecorderStandIn {
	public static final String SUCCESS = "0x00000000";
	public static final String AUTHENTICATION_ERROR = "0x00000004";

	/** One account of the device: its password, group (ADMIN, MANAGER or USER) and rights. */
	public static class User {
		final String password;
		final String group;
		/** archman/archusr, ptzman/ptzusr, remoteman/remoteusr, ...: 1 allowed, 0 not. */
		public final Map<String, Integer> rights = new LinkedHashMap<>();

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
	/** Channels (from 1) whose camera lost its video: live status reports them and RtspStandIn sends them no frames. */
	public final Set<Integer> videoLoss = new HashSet<>();
	/** The channel (from 1) whose camera is a fisheye, sending a square picture; 0 for none. */
	public int fisheyeChannel;
	public int rtspPort = 554;
	/** Its time zone: minutes east of GMT (no daylight saving). */
	public int timeZoneOffset;

	/** A span recorded on a channel (1-based), epoch seconds: what the timeline search shows. */
	public static class Recording {
		final int channel;
		final long start;
		final long end;

		public Recording(int channel, long start, long end) {
			this.channel = channel;
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * A line of the event log: epoch seconds, its kind (the event-log search's flag: alarm, motion,
	 * record, setup, smart, system, vdloss or vdva) and its text ("Motion CH2" names channel 2).
	 */
	public static class LogEntry {
		final long time;
		final String kind;
		final String text;

		public LogEntry(long time, String kind, String text) {
			this.time = time;
			this.kind = kind;
			this.text = text;
		}
	}

	/**
	 * An event its AI logged: channel (1-based; the AI searches count from 0), epoch seconds, the
	 * event (a generic event's name such as "Loitering", or a detector rule's topic), the object's
	 * class (person, car, bike, lp, ...), a label (a plate's text), its box in fractions of the
	 * picture (x1, y1, x2, y2) and score. Its log id is its place in aiEvents, from 1.
	 */
	public static class AiEvent {
		final int channel;
		final long time;
		final String event;
		final String object;
		final String label;
		final double[] box = { 0.2, 0.3, 0.6, 0.9 };
		final double score = 0.9;

		public AiEvent(int channel, long time, String event, String object, String label) {
			this.channel = channel;
			this.time = time;
			this.event = event;
			this.object = object;
			this.label = label;
		}
	}

	public final List<Recording> recordings = new ArrayList<>();
	public final List<LogEntry> eventLog = new ArrayList<>();
	public final List<AiEvent> aiEvents = new ArrayList<>();
	/** Groups of the face recognition and of the licence plates (get_setup.ai.group). */
	public final List<String> faceGroups = new ArrayList<>();
	public final List<String> plateGroups = new ArrayList<>();
	/** ISESSIONIDs the JSON session logins gave. */
	public final Set<String> sessions = new HashSet<>();
	/** One char per relay (alarm out), '1' on; set_live.relay.toggle flips one. */
	public String relays = "0";
	/** PTZ, focus and relay requests received, as their parameters. */
	public final List<Map<String, String>> controls = new java.util.concurrent.CopyOnWriteArrayList<>();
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
			reply(exchange, 200, "application/json", cameraLogin(exchange, "login"));
		} else if (path.equals("/cgi-bin/webra_fcgi.fcgi") && "api=login".equals(query)) {
			reply(exchange, 200, "application/json", cameraLogin(exchange, "_session"));
		} else if (path.equals("/cgi-bin/webra_fcgi.fcgi") && "api=search.ai_detector".equals(query)) {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie == null || !sessions.contains(cookie.replaceAll(".*ISESSIONID=([^;]*).*", "$1"))) {
				reply(exchange, 403, "text/plain", "");
				return;
			}
			reply(exchange, 200, "application/json", aiDetectorSearch(exchange));
		} else if (path.equals("/cgi-bin/webra_fcgi.fcgi") && query != null && query.startsWith("api=")) {
			String api = query.substring(4).split("&")[0];
			Map<String, String> values = api(api, userId, user, params(query));
			if (values == null) {
				reply(exchange, 404, "text/plain", "");
				return;
			}
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : values.entrySet()) {
				body.append(entry.getKey()).append('=').append(entry.getValue()).append("\r\n");
			}
			reply(exchange, 200, "text/plain", body.toString());
		} else if (path.equals("/") || path.startsWith("/html/setup_")) {
			StringBuilder page = new StringBuilder("<html><body><h1>" + model + " setup</h1><ul>");
			for (String title : cameraTitles) page.append("<li>").append(title).append("</li>");
			reply(exchange, 200, "text/html", page.append("</ul></body></html>").toString());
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
				StringBuilder vloss = new StringBuilder();
				for (int ch = 1; ch <= cameraTitles.length; ch++) vloss.append(videoLoss.contains(ch) ? '1' : '0');
				values.put("act_vloss", vloss.toString());
				values.put("act_alarm_out_dvr", relays);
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
				values.put("tz_offset", String.valueOf(timeZoneOffset));
				values.put("dst_use", "0");
				return values;
			default:
				return null;
		}
	}

	/** The searches, which read the query's parameters; any other api as api(api, userId, user) answers it. */
	protected Map<String, String> api(String api, String userId, User user, Map<String, String> params) {
		Map<String, String> values = new LinkedHashMap<>();
		values.put("return_code", SUCCESS);
		switch (api) {
			case "set_ptz.ptz.command":
			case "set_ptz.ptz.focus":
				controls.add(params);
				return values;
			case "set_live.relay.toggle":
				controls.add(params);
				int index = Integer.parseInt(params.get("index"));
				if (index >= relays.length()) values.put("return_code", "0x00000003");
				else relays = relays.substring(0, index) + (relays.charAt(index) == '1' ? '0' : '1') + relays.substring(index + 1);
				return values;
			case "search.timeline": {
				long start = Long.parseLong(params.get("start_time"));
				int resolution = Integer.parseInt(params.get("resolution"));
				StringBuilder slots = new StringBuilder();
				for (int ch = 1; ch <= cameraTitles.length; ch++) {
					for (int i = 0; i < Integer.parseInt(params.get("count")); i++) {
						long from = start + (long) i * resolution;
						boolean recorded = false;
						for (Recording r : recordings) recorded |= r.channel == ch && r.start < from + resolution && r.end > from;
						slots.append(recorded ? '1' : '0');
					}
				}
				values.put("RTRes", slots.toString());
				return values;
			}
			case "search.event_log": {
				int n = 0;
				for (LogEntry entry : eventLog) {
					if (entry.time < Long.parseLong(params.get("start_time")) || entry.time > Long.parseLong(params.get("end_time"))
							|| !"1".equals(params.get(entry.kind))) continue;
					values.put("date" + n, String.valueOf(entry.time));
					values.put("log" + n++, URLEncoder.encode(entry.text, StandardCharsets.UTF_8));
				}
				values.put("result_count", String.valueOf(n));
				return values;
			}
			case "search.dva": {
				List<String> classes = Arrays.asList(params.get("search_keyword").split(",\\s*"));
				List<Integer> ids = aiMatches(params, params.get("ch_mask"));
				ids.removeIf(id -> !classes.contains(aiEvents.get(id - 1).object));
				int count = page(values, ids, Integer.parseInt(params.get("count")));
				for (int i = 0; i < count; i++) {
					AiEvent event = aiEvents.get(ids.get(i) - 1);
					String key = "log" + i + "_";
					values.put(key + "keyword", event.object);
					values.put(key + "ch", String.valueOf(event.channel - 1));
					values.put(key + "logid", String.valueOf(ids.get(i)));
					// the box is in fractions of the picture
					values.put(key + "width", "1");
					values.put(key + "height", "1");
					values.put(key + "confidence", String.valueOf(event.score));
					for (int k = 0; k < 4; k++) values.put(key + (k % 2 == 0 ? "x" : "y") + (k / 2 + 1), String.valueOf(event.box[k]));
					values.put(key + "time", String.valueOf(event.time));
					values.put(key + "msec", "0");
				}
				return values;
			}
			case "search.event_va": {
				// search_type 4 the detector's objects (search_keyword: classes), 6 plates (the text); it holds no faces (5)
				String type = params.get("search_type");
				String keyword = params.get("search_keyword");
				List<Integer> ids = aiMatches(params, params.get("ch_mask"));
				ids.removeIf(id -> {
					AiEvent event = aiEvents.get(id - 1);
					boolean plate = event.object.equals("lp");
					return !(type.equals("6") ? plate && event.label.contains(keyword)
							: type.equals("4") && !plate && (keyword.isEmpty() || Arrays.asList(keyword.split(",")).contains(event.object)));
				});
				int count = page(values, ids, 20);
				for (int i = 0; i < count; i++) {
					AiEvent event = aiEvents.get(ids.get(i) - 1);
					JsonObject annotation = new JsonObject();
					annotation.addProperty("class", event.object);
					JsonArray box = new JsonArray();
					for (double corner : event.box) box.add(corner);
					annotation.add("bbox", box);
					annotation.addProperty("score", event.score);
					annotation.addProperty("lp_text", event.label);
					if (event.event.endsWith("ObjectsInside")) annotation.addProperty("is_inside", 1);
					JsonObject metadata = new JsonObject();
					metadata.add("annotations", new JsonArray());
					metadata.getAsJsonArray("annotations").add(annotation);
					JsonObject data = new JsonObject();
					data.addProperty("topic", event.event);
					data.addProperty("timestamp", String.valueOf(event.time));
					data.add("metadata", metadata);
					aiRow(values, i, ids.get(i), data);
				}
				return values;
			}
			case "search.event_generic_log": {
				// search_type names the events to find, search_keyword a text in the object or label
				List<String> names = Arrays.asList(params.get("search_type").split(","));
				List<Integer> ids = aiMatches(params, params.get("ch_mask"));
				ids.removeIf(id -> !names.contains(aiEvents.get(id - 1).event)
						|| !(aiEvents.get(id - 1).object + " " + aiEvents.get(id - 1).label).contains(params.get("search_keyword")));
				int count = page(values, ids, 20);
				for (int i = 0; i < count; i++) {
					AiEvent event = aiEvents.get(ids.get(i) - 1);
					JsonObject info = new JsonObject();
					info.addProperty("caption", cameraTitles[event.channel - 1]);
					info.addProperty("title", event.object);
					info.addProperty("description", event.event);
					JsonObject data = new JsonObject();
					data.addProperty("topic", event.event);
					data.addProperty("timestamp", event.time);
					data.add("eventdata", new JsonObject());
					data.getAsJsonObject("eventdata").add("generic_info", info);
					aiRow(values, i, ids.get(i), data);
				}
				return values;
			}
			case "get_search.search.event.list": {
				Set<String> names = new LinkedHashSet<>();
				for (AiEvent event : aiEvents) names.add(event.event);
				String list = URLEncoder.encode(String.join(",", names), StandardCharsets.UTF_8);
				values.put("search_event_list", list);
				values.put("search_built_in_event", "");
				values.put("search_legacy_event", "");
				values.put("search_ai_box_event", list);
				return values;
			}
			case "get_setup.ai.group":
				values.put("return_message", "WEBSVR_ERR_RET_SUCCESS");
				values.put("fr_group_list0", URLEncoder.encode(String.join(",", faceGroups), StandardCharsets.UTF_8));
				for (int i = 0; i < plateGroups.size(); i++) {
					values.put("lpr_group_list" + (i + 1), URLEncoder.encode(plateGroups.get(i), StandardCharsets.UTF_8));
				}
				return values;
			default:
				return api(api, userId, user);
		}
	}

	/** The query's parameters, URL-decoded. */
	private static Map<String, String> params(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	/**
	 * Log ids of the AI events after search_logid, on a channel the mask holds ('1' per channel,
	 * channel 1 first), from start_time to end_time (epoch seconds).
	 */
	private List<Integer> aiMatches(Map<String, String> params, String mask) {
		List<Integer> ids = new ArrayList<>();
		for (int id = Integer.parseInt(params.get("search_logid")) + 1; id <= aiEvents.size(); id++) {
			AiEvent event = aiEvents.get(id - 1);
			if (event.channel <= mask.length() && mask.charAt(event.channel - 1) == '1'
					&& event.time >= Long.parseLong(params.get("start_time")) && event.time <= Long.parseLong(params.get("end_time"))) ids.add(id);
		}
		return ids;
	}

	/** A page of at most size rows: log_count, and next_logid the last row's id when more remain (else 0). */
	private static int page(Map<String, String> values, List<Integer> ids, int size) {
		int count = Math.min(size, ids.size());
		values.put("log_count", String.valueOf(count));
		values.put("next_logid", String.valueOf(ids.size() > count ? ids.get(count - 1) : 0));
		return count;
	}

	/** A row of the event searches: its channel (from 0), log id and its data as base64 JSON. */
	private void aiRow(Map<String, String> values, int i, int id, JsonObject data) {
		values.put("log" + i + "_ch", String.valueOf(aiEvents.get(id - 1).channel - 1));
		values.put("log" + i + "_id", String.valueOf(id));
		String base64 = Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
		values.put("encode_data" + i, URLEncoder.encode(base64, StandardCharsets.UTF_8));
	}

	/**
	 * {"ai_search":{check_ch0..15, from/to year (month from 0), ..., search_str (classes), log_id, count}}:
	 * its events after log_id on the checked channels, in the window (in the device's zone), of
	 * the classes named.
	 */
	private String aiDetectorSearch(HttpExchange exchange) throws IOException {
		JsonObject search = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonObject("ai_search");
		Map<String, String> params = new LinkedHashMap<>();
		StringBuilder mask = new StringBuilder();
		for (int ch = 0; ch < 16; ch++) mask.append(search.get("check_ch" + ch).getAsString());
		for (String end : new String[] { "from", "to" }) {
			LocalDateTime time = LocalDateTime.of(search.get(end + "year").getAsInt(), search.get(end + "month").getAsInt() + 1,
					search.get(end.equals("from") ? "fromday" : "today").getAsInt(), search.get(end + "hour").getAsInt(),
					search.get(end + "minute").getAsInt(), search.get(end + "second").getAsInt());
			params.put(end.equals("from") ? "start_time" : "end_time", String.valueOf(time.toEpochSecond(ZoneOffset.ofTotalSeconds(timeZoneOffset * 60))));
		}
		params.put("search_logid", search.get("log_id").getAsString());
		List<String> classes = Arrays.asList(search.get("search_str").getAsString().split(","));
		List<Integer> ids = aiMatches(params, mask.toString());
		ids.removeIf(id -> !classes.contains(aiEvents.get(id - 1).object));
		JsonObject result = new JsonObject();
		int count = Math.min(ids.size(), search.get("count").getAsInt());
		result.addProperty("result_count", count);
		for (int i = 0; i < count; i++) {
			AiEvent event = aiEvents.get(ids.get(i) - 1);
			JsonObject row = new JsonObject();
			row.addProperty("topic", event.event);
			row.addProperty("ch", event.channel - 1);
			row.addProperty("log_id", ids.get(i));
			row.addProperty("log_id_overflow", 0);
			row.addProperty("confidence", event.score);
			JsonObject box = new JsonObject();
			for (int k = 0; k < 4; k++) box.addProperty(String.valueOf(k), event.box[k]);
			row.add("box", box);
			row.addProperty("timestamp", event.time);
			row.addProperty("timestampl", 0);
			result.add(String.valueOf(i), row);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("message", "OK");
		reply.addProperty("status", 200);
		reply.add("data", new JsonObject());
		reply.getAsJsonObject("data").add("ai_search", result);
		return reply.toString();
	}

	private static void rights(Map<String, String> values, String userId, User user) {
		values.put("login_usr", userId);
		values.put("login_group", user.group);
		for (Map.Entry<String, Integer> right : user.rights.entrySet()) {
			values.put(right.getKey(), String.valueOf(right.getValue()));
		}
	}

	/** {"login":{"userid","passwd","maxage"}} of an account it holds gives a session. */
	private String cameraLogin(HttpExchange exchange, String sessionKey) throws IOException {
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
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.add(sessionId);
		session.addProperty("ISESSIONID", sessionId);
		session.addProperty("userid", userId);
		session.addProperty("permission", user.group.equals("ADMIN") ? 2 : user.group.equals("MANAGER") ? 1 : 0);
		session.addProperty("grpid", user.group);
		JsonObject data = new JsonObject();
		data.add(sessionKey, session);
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
