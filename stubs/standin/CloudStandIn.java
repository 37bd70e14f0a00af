/*
 * Stand-in for the cloud account server that holds a user's devices (a server that cannot be had
 * here): a small working replacement on 127.0.0.1, plain HTTP, paths as the app's Retrofit
 * interfaces in com.melsalix.httpapi.retrofit define them. It keeps users, tokens and devices in
 * memory. Every reply is HTTP 200 with {"code":...}: 200 OK, 401 bad login or bad or expired token, 400 bad
 * parameters; a path put in down is answered HTTP 503 with no body, as by a server under upkeep.
 *
 *   POST   /api/login           {"j_username","j_password"} -> {"code":200,"data":{"X-AUTH-TOKEN"}}
 *   POST   /api/logout          header X-AUTH-TOKEN
 *   POST   /api/ucg/list        header X-AUTH-TOKEN -> {"code":200,"data":[device...]}
 *   DELETE /api/ucg/{camIdx}    header X-AUTH-TOKEN
 *   POST   /api/user            {userId, email, userPwd, permission}; code 500 when the id is taken
 *   POST   /api/user/password   {type, language, userId} -> {"code":200,"data":{"email"}}
 *   POST   /api/user/token      header X-AUTH-TOKEN, {deviceToken, deviceType, deviceName, scheme}
 *                               -> {"code":200,"data":{"tokenIdx"}}
 *   GET    /api/user/token      header X-AUTH-TOKEN -> {"code":200,"data":[push token...]}
 *   DELETE /api/user/token/{tokenIdx}  header X-AUTH-TOKEN
 *   POST   /api/ucg             header X-AUTH-TOKEN, a device -> {"code":200,"data":device}
 *   PUT    /api/ucg             header X-AUTH-TOKEN, a device with its camIdx -> {"code":200,"data":device}
 *   POST   /api/push/list       header X-AUTH-TOKEN, {pageNo, pageSize} (pageNo from 0) or {msgIdx}
 *                               -> {"code":200,"data":[push message...]}, newest first
 *
 * Under its own path it also stands in for the connection-log server (nviewer.ima.url): it asks for
 * Basic login with user = the device's MAC and the password the app derives from that MAC, and
 * keeps each log it is sent.
 *   POST   /api/log/connection  {result_ddns, result_pdc, device_id, ...} -> {"code":200}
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
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudStandIn {
	/** user id -> password */
	public final Map<String, String> users = new LinkedHashMap<>();
	/** token -> user id */
	public final Map<String, String> tokens = new LinkedHashMap<>();
	/** user id -> that user's devices, each in the shape the device list sends */
	public final Map<String, JsonArray> devices = new LinkedHashMap<>();
	/** user id -> the e-mail address given at sign-up */
	public final Map<String, String> emails = new LinkedHashMap<>();
	/** user id -> the push tokens its phones registered, each in the shape the token list sends */
	public final Map<String, JsonArray> pushTokens = new LinkedHashMap<>();
	private int nextTokenIdx = 1;
	private int nextCamIdx = 1;
	/** user id -> the push messages sent to that user, newest first, each in the shape the push list sends */
	public final Map<String, JsonArray> pushes = new LinkedHashMap<>();
	private int nextMsgIdx = 1;
	/** Paths answered HTTP 503 with no body */
	public final Set<String> down = ConcurrentHashMap.newKeySet();
	/** The connection logs received, in order */
	public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public CloudStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
		server.createContext("/api/log/connection", this::log);
	}

	public CloudStandIn start() {
		server.start();
		return this;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers a device of userId as the device list gives it back. */
	public JsonObject addDevice(String userId, String name, String mac, String url, int httpPort, int rtspPort) {
		JsonObject device = new JsonObject();
		device.addProperty("camIdx", nextCamIdx);
		device.addProperty("camInfoIdx", nextCamIdx++);
		device.addProperty("status", true);
		device.addProperty("userId", userId);
		device.addProperty("camMacAddress", mac);
		device.addProperty("camName", name);
		device.addProperty("url", url);
		device.addProperty("httpPort", httpPort);
		device.addProperty("rtspPort", rtspPort);
		device.addProperty("advanced", "");
		device.addProperty("https", false);
		devices.computeIfAbsent(userId, id -> new JsonArray()).add(device);
		return device;
	}

	/**
	 * Holds a push message about one of userId's devices (as addDevice gave it back); message is the
	 * JSON text {type, params, datestr, unixtimestamp}, alert the JSON text {"loc-key", body}.
	 */
	public JsonObject addPush(String userId, JsonObject device, String message, String alert) {
		JsonObject push = new JsonObject();
		push.addProperty("msgIdx", nextMsgIdx++);
		push.add("camName", device.get("camName"));
		push.add("camIdx", device.get("camIdx"));
		push.add("camMacAddress", device.get("camMacAddress"));
		push.add("camUrl", device.get("url"));
		push.add("camHttpPort", device.get("httpPort"));
		push.add("camRtspPort", device.get("rtspPort"));
		push.add("camAdvanced", device.get("advanced"));
		push.addProperty("message", message);
		push.addProperty("alert", alert);
		pushes.computeIfAbsent(userId, id -> new JsonArray()).asList().add(0, push);
		return push;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (down.contains(path)) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		String user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN")));
		JsonObject reply = new JsonObject();
		if (path.equals("/api/login") && method.equals("POST")) {
			JsonObject body = body(exchange);
			String id = body.has("j_username") ? body.get("j_username").getAsString() : "";
			if (body.has("j_password") && body.get("j_password").getAsString().equals(users.get(id))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, id);
				JsonObject data = new JsonObject();
				data.addProperty("X-AUTH-TOKEN", token);
				reply.add("data", data);
				reply.addProperty("code", 200);
			} else {
				reply.addProperty("code", 401);
			}
		} else if (path.equals("/api/user") && method.equals("POST")) {
			JsonObject body = body(exchange);
			String id = body.has("userId") ? body.get("userId").getAsString() : "";
			if (id.isEmpty() || !body.has("userPwd") || !body.has("email")) {
				reply.addProperty("code", 400);
			} else if (users.containsKey(id)) {
				reply.addProperty("code", 500);
			} else {
				users.put(id, body.get("userPwd").getAsString());
				emails.put(id, body.get("email").getAsString());
				reply.addProperty("code", 200);
			}
		} else if (path.equals("/api/user/password") && method.equals("POST")) {
			JsonObject body = body(exchange);
			String email = body.has("userId") ? emails.get(body.get("userId").getAsString()) : null;
			if (email != null) {
				JsonObject data = new JsonObject();
				data.addProperty("email", email);
				reply.add("data", data);
			}
			reply.addProperty("code", email != null ? 200 : 400);
		} else if (user == null) {
			reply.addProperty("code", 401);
		} else if (path.equals("/api/logout") && method.equals("POST")) {
			tokens.remove(exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
			reply.addProperty("code", 200);
		} else if (path.equals("/api/ucg/list") && method.equals("POST")) {
			reply.addProperty("code", 200);
			reply.add("data", devices.getOrDefault(user, new JsonArray()));
		} else if (path.equals("/api/push/list") && method.equals("POST")) {
			JsonObject body = body(exchange);
			JsonArray list = pushes.getOrDefault(user, new JsonArray());
			JsonArray data = new JsonArray();
			if (body.has("msgIdx")) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getAsJsonObject().get("msgIdx").getAsInt() == body.get("msgIdx").getAsInt()) data.add(list.get(i));
				}
				reply.addProperty("code", 200);
			} else if (body.has("pageNo") && body.has("pageSize") && body.get("pageSize").getAsInt() > 0) {
				int size = body.get("pageSize").getAsInt();
				for (int i = body.get("pageNo").getAsInt() * size; i >= 0 && i < list.size() && data.size() < size; i++) data.add(list.get(i));
				reply.addProperty("code", 200);
			} else {
				reply.addProperty("code", 400);
			}
			reply.add("data", data);
		} else if (path.equals("/api/user/token") && method.equals("POST")) {
			JsonObject token = body(exchange);
			token.addProperty("tokenIdx", nextTokenIdx++);
			token.addProperty("userId", user);
			pushTokens.computeIfAbsent(user, id -> new JsonArray()).add(token);
			JsonObject data = new JsonObject();
			data.add("tokenIdx", token.get("tokenIdx"));
			reply.add("data", data);
			reply.addProperty("code", 200);
		} else if (path.equals("/api/user/token") && method.equals("GET")) {
			reply.addProperty("code", 200);
			reply.add("data", pushTokens.getOrDefault(user, new JsonArray()));
		} else if (path.startsWith("/api/user/token/") && method.equals("DELETE")) {
			String tokenIdx = path.substring("/api/user/token/".length());
			JsonArray list = pushTokens.getOrDefault(user, new JsonArray());
			int before = list.size();
			list.asList().removeIf(token -> token.getAsJsonObject().get("tokenIdx").getAsString().equals(tokenIdx));
			reply.addProperty("code", list.size() < before ? 200 : 400);
		} else if (path.equals("/api/ucg") && (method.equals("POST") || method.equals("PUT"))) {
			JsonObject body = body(exchange);
			JsonObject device = null;
			if (method.equals("POST")) {
				device = addDevice(user, "", "", "", 0, 0);
			} else if (body.has("camIdx")) {
				for (int i = 0; i < devices.getOrDefault(user, new JsonArray()).size(); i++) {
					JsonObject each = devices.get(user).get(i).getAsJsonObject();
					if (each.get("camIdx").getAsInt() == body.get("camIdx").getAsInt()) device = each;
				}
			}
			if (device != null) {
				for (String key : new String[] { "camName", "camMacAddress", "url", "httpPort", "rtspPort", "advanced" }) {
					if (body.has(key)) device.add(key, body.get(key));
				}
				reply.add("data", device);
			}
			reply.addProperty("code", device != null ? 200 : 400);
		} else if (path.startsWith("/api/ucg/") && method.equals("DELETE")) {
			String camIdx = path.substring("/api/ucg/".length());
			JsonArray list = devices.getOrDefault(user, new JsonArray());
			boolean removed = false;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getAsJsonObject().get("camIdx").getAsString().equals(camIdx)) {
					list.remove(i);
					removed = true;
					break;
				}
			}
			reply.addProperty("code", removed ? 200 : 400);
		} else {
			reply.addProperty("code", 400);
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void log(HttpExchange exchange) throws IOException {
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String[] login = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
		if (login.length < 2 || !login[0].matches("[0-9A-Fa-f]{12}") || !login[1].equals(logPassword(login[0]))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"log\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		logs.add(body(exchange));
		byte[] bytes = "{\"code\":200}".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The log server's password for a MAC of 12 hex digits b0..b5: bytes b0 + b5/2, b1 + b3, b2 + b4/3 in hex. */
	private static String logPassword(String mac) {
		int[] b = new int[6];
		for (int i = 0; i < 6; i++) b[i] = Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
		return String.format("%02x%02x%02x", (b[0] + b[5] / 2) & 0xFF, (b[1] + b[3]) & 0xFF, (b[2] + b[4] / 3) & 0xFF);
	}

	private static JsonObject body(HttpExchange exchange) {
		try {
			return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}
}
