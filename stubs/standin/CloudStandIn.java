/*
 * Stand-in for the cloud account server that holds a user's devices (a server that cannot be had
 * here): a small working replacement on 127.0.0.1, plain HTTP, paths as the app's Retrofit
 * interfaces in com.melsalix.httpapi.retrofit define them. It keeps users, tokens and devices in
 * memory. Every reply is HTTP 200 with {"code":...}: 200 OK, 401 bad or expired token, 400 bad
 * parameters.
 *
 *   POST   /api/login           {"j_username","j_password"} -> {"code":200,"data":{"X-AUTH-TOKEN"}}
 *   POST   /api/logout          header X-AUTH-TOKEN
 *   POST   /api/ucg/list        header X-AUTH-TOKEN -> {"code":200,"data":[device...]}
 *   DELETE /api/ucg/{camIdx}    header X-AUTH-TOKEN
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CloudStandIn {
	/** user id -> password */
	public final Map<String, String> users = new LinkedHashMap<>();
	/** token -> user id */
	public final Map<String, String> tokens = new LinkedHashMap<>();
	/** user id -> that user's devices, each in the shape the device list sends */
	public final Map<String, JsonArray> devices = new LinkedHashMap<>();
	private int nextCamIdx = 1;
	private final HttpServer server;

	public CloudStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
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

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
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
				reply.addProperty("code", 400);
			}
		} else if (user == null) {
			reply.addProperty("code", 401);
		} else if (path.equals("/api/logout") && method.equals("POST")) {
			tokens.remove(exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
			reply.addProperty("code", 200);
		} else if (path.equals("/api/ucg/list") && method.equals("POST")) {
			reply.addProperty("code", 200);
			reply.add("data", devices.getOrDefault(user, new JsonArray()));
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

	private static JsonObject body(HttpExchange exchange) {
		try {
			return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}
}
