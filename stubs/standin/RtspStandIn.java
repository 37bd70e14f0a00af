/*
 * Stand-in for the RTSP side of the video recorder (a device that cannot be had here): a small
 * RTSP server on 127.0.0.1 beside RecorderStandIn, whose users, channels and info.js RTSP port it
 * shares. It answers the requests the app's SendRequestMsg builds and streams what PLAY asks for.
 *
 *   OPTIONS, DESCRIBE, SETUP .../track0   DESCRIBE and SETUP need Digest authorization of a user of
 *                                         the recorder (401 with realm and nonce otherwise); SETUP
 *                                         gives the Session
 *   PLAY rtsp://h:p/live/?Live_video_channel_mask=0x0000HHLL&Live_audio_channel_mask=..
 *                         &Stream_index=1|2&Iframe_only=0|1
 *   PLAY rtsp://h:p/playback?Pb_video_channel_mask=..&Pb_audio_channel_mask=..&Stream_index=..
 *                         &Iframe_only=..&Pb_start_time=..&Pb_end_time=..&Pb_direction=Forward|Backward
 *                         &Pb_speed=N/
 *   PAUSE, TEARDOWN, GET_PARAMETER        need the Session (454 otherwise)
 *
 * Media goes over the same TCP connection, interleaved: '$', channel, 16-bit length, RTP packet.
 * Channel 0 carries frames, 10 a second for each channel of the mask: the ITX codec header (layout
 * in com.melsalix.util.icodecHeader.ITXCodecHeader) and then an H.264 frame (annex B) that JCodec's
 * encoder made from a picture of one colour per channel, 160x96 for stream 2 and 320x192 for
 * stream 1 (square, 96x96 and 192x192, from the recorder's fisheye channel), a GOP of one IDR (with
 * SPS and PPS) and nine P frames; with Iframe_only=1 only the IDR frames. Channels of the recorder's
 * video loss get no frames. Audio channels of the audio mask get 100 ms of G.711 u-law silence per
 * tick. Live frames carry the present time; playback frames the recorded time from Pb_start_time
 * forward (or from Pb_end_time backward) at Pb_speed, within what it holds as recorded (recordedFrom
 * to recordedUntil, epoch s), and at the end of that an RTCP BYE on channel 1 ends the stream.
 */
package standin;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspStandIn {
	private static final int GOP = 10;
	private static final int TICK_MS = 100;

	private final RecorderStandIn recorder;
	private final ServerSocket server;
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	/** The encoded GOP of a channel and stream, by "channel/stream". */
	private final Map<String, byte[][]> gops = new ConcurrentHashMap<>();
	/** Every request received, as its request line without " RTSP/1.0". */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** What is recorded, in seconds since the epoch. */
	public volatile long recordedFrom = System.currentTimeMillis() / 1000 - 3600;
	public volatile long recordedUntil = System.currentTimeMillis() / 1000;
	/** Whether a playback stream has reached the end of the recording and been ended by a BYE. */
	public volatile boolean byeSent;

	/** Listens on port (0: any free one) and points the recorder's RTSP port at it. */
	public RtspStandIn(RecorderStandIn recorder, int port) throws IOException {
		this.recorder = recorder;
		server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
		recorder.rtspPort = server.getLocalPort();
	}

	public RtspStandIn start() {
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					sockets.add(socket);
					new Thread(() -> serve(socket), "RtspStandIn connection").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "RtspStandIn");
		accept.setDaemon(true);
		accept.start();
		return this;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
			for (Socket socket : sockets) socket.close();
		} catch (IOException e) {
			// closed already
		}
	}

	/** The last request received whose line starts with prefix, or null. */
	public String lastRequest(String prefix) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).startsWith(prefix)) return requests.get(i);
		}
		return null;
	}

	/** One client: its requests, and the stream its last PLAY asked for. */
	private class Connection {
		final Socket socket;
		final OutputStream out;
		final String nonce = UUID.randomUUID().toString().replace("-", "");
		String session;
		Streamer streamer;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void write(byte[] bytes) throws IOException {
			out.write(bytes);
			out.flush();
		}

		void reply(String status, String cseq, String... headers) throws IOException {
			StringBuilder reply = new StringBuilder("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n");
			String body = null;
			for (String header : headers) {
				if (header.startsWith("\r\n")) body = header.substring(2);
				else reply.append(header).append("\r\n");
			}
			if (body != null) reply.append("Content-Type: application/sdp\r\nContent-Length: ").append(body.length()).append("\r\n");
			reply.append("\r\n");
			if (body != null) reply.append(body);
			write(reply.toString().getBytes(StandardCharsets.ISO_8859_1));
		}

		void stopStreaming() {
			if (streamer == null) return;
			streamer.running = false;
			try {
				streamer.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			streamer = null;
		}
	}

	private void serve(Socket socket) {
		Connection c = null;
		try {
			c = new Connection(socket);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.isEmpty()) continue;
				Map<String, String> headers = new HashMap<>();
				for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
					int colon = h.indexOf(':');
					if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
				}
				String[] parts = line.split(" ");
				requests.add(line.replace(" RTSP/1.0", ""));
				answer(c, parts[0], parts.length > 1 ? parts[1] : "", headers);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			if (c != null) c.stopStreaming();
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private void answer(Connection c, String method, String uri, Map<String, String> headers) throws IOException {
		String cseq = headers.getOrDefault("cseq", "0");
		if (method.equals("DESCRIBE") || method.equals("SETUP")) {
			if (!authorized(c, method, headers.get("authorization"))) {
				c.reply("401 Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"SmartView\", nonce=\"" + c.nonce + "\"");
				return;
			}
		} else if (!method.equals("OPTIONS") && (c.session == null || !c.session.equals(headers.get("session")))) {
			c.reply("454 Session Not Found", cseq);
			return;
		}
		switch (method) {
			case "OPTIONS":
				c.reply("200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER");
				break;
			case "DESCRIBE":
				c.reply("200 OK", cseq, "\r\nv=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + recorder.model
						+ "\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:track0\r\n");
				break;
			case "SETUP":
				if (c.session == null) c.session = Long.toString(System.nanoTime() & 0x7FFFFFFF);
				c.reply("200 OK", cseq, "Session: " + c.session + ";timeout=60", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1");
				break;
			case "PLAY":
				c.stopStreaming();
				c.reply("200 OK", cseq, "Session: " + c.session);
				c.streamer = new Streamer(c, uri);
				c.streamer.start();
				break;
			case "PAUSE":
			case "TEARDOWN":
				c.stopStreaming();
				c.reply("200 OK", cseq, "Session: " + c.session);
				break;
			case "GET_PARAMETER":
				c.reply("200 OK", cseq, "Session: " + c.session);
				break;
			default:
				c.reply("405 Method Not Allowed", cseq);
		}
	}

	/** Digest response = MD5(MD5(user:realm:password):nonce:MD5(method:uri)), a user of the recorder. */
	private boolean authorized(Connection c, String method, String authorization) {
		if (authorization == null || !authorization.startsWith("Digest ")) return false;
		RecorderStandIn.User user = recorder.users.get(param(authorization, "username"));
		if (user == null || !c.nonce.equals(param(authorization, "nonce"))) return false;
		String ha1 = md5(param(authorization, "username") + ":" + param(authorization, "realm") + ":" + user.password);
		String ha2 = md5(method + ":" + param(authorization, "uri"));
		return md5(ha1 + ":" + c.nonce + ":" + ha2).equals(param(authorization, "response"));
	}

	private static String param(String header, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
		return m.find() ? m.group(1) : "";
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The query value of name in the PLAY uri ("" when missing), without the trailing '/'. */
	private static String query(String uri, String name) {
		Matcher m = Pattern.compile("[?&]" + name + "=([^&/]*)").matcher(uri);
		return m.find() ? m.group(1) : "";
	}

	private static long number(String text, long otherwise) {
		try {
			return Long.decode(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Sends the frames one PLAY asked for until stopped or, in playback, until the recording ends. */
	private class Streamer extends Thread {
		final Connection c;
		final boolean live;
		final int videoMask, audioMask, stream;
		final boolean iframesOnly, forward;
		final long speed;
		long time;
		volatile boolean running = true;
		int seq;

		Streamer(Connection c, String uri) {
			super("RtspStandIn stream");
			this.c = c;
			live = uri.contains("/live");
			String p = live ? "Live_" : "Pb_";
			videoMask = (int) number(query(uri, p + "video_channel_mask"), 0);
			audioMask = (int) number(query(uri, p + "audio_channel_mask"), 0);
			stream = query(uri, "Stream_index").equals("1") ? 1 : 2;
			iframesOnly = query(uri, "Iframe_only").equals("1");
			forward = !query(uri, "Pb_direction").equals("Backward");
			speed = Math.max(1, number(query(uri, "Pb_speed"), 1));
			time = 1000 * number(query(uri, forward ? "Pb_start_time" : "Pb_end_time"), 0);
		}

		@Override
		public void run() {
			try {
				for (int tick = 0; running; tick++) {
					long now = live ? System.currentTimeMillis() : time;
					if (!live && (now < recordedFrom * 1000 || now > recordedUntil * 1000)) {
						// RTCP BYE: V=2, one source, packet type 203, length 1 word, SSRC
						c.write(new byte[] { '$', 1, 0, 8, (byte) 0x81, (byte) 203, 0, 1, 0, 0, 0, 0 });
						byeSent = true;
						return;
					}
					int position = iframesOnly ? 0 : tick % GOP;
					int channels = Math.max(1, Integer.bitCount(videoMask & ((1 << recorder.cameraTitles.length) - 1)));
					for (int ch = 0; ch < recorder.cameraTitles.length && running; ch++) {
						if ((audioMask & (1 << ch)) != 0) {
							byte[] silence = new byte[800];
							Arrays.fill(silence, (byte) 0xFF);
							send(ch, now, 0, ITXH_ULAW, silence);
						}
						if ((videoMask & (1 << ch)) == 0) continue;
						if (!recorder.videoLoss.contains(ch + 1)) send(ch, now, position, ITXH_H264, gop(ch)[position]);
						// the cameras are not in step: their frames come spread over the tick
						Thread.sleep(TICK_MS / channels);
					}
					if (videoMask == 0) Thread.sleep(TICK_MS);
					if (!live) time += (forward ? 1 : -1) * TICK_MS * speed;
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		}

		byte[][] gop(int ch) {
			return gops.computeIfAbsent(ch + "/" + stream, k -> encode(ch, width(ch), stream == 1 ? 192 : 96));
		}

		/** The picture's width: a fisheye camera's picture is square. */
		int width(int ch) {
			return ch + 1 == recorder.fisheyeChannel ? (stream == 1 ? 192 : 96) : stream == 1 ? 320 : 160;
		}

		/** One frame: the ITX codec header and the data, in RTP packets of up to 1400 bytes, marker on the last. */
		void send(int ch, long ms, int position, byte codec, byte[] data) throws IOException {
			boolean video = codec == ITXH_H264;
			ByteBuffer frame = ByteBuffer.allocate(24 + data.length);
			frame.put("ITXH".getBytes(StandardCharsets.ISO_8859_1)).put((byte) ch).put((byte) (video && position == 0 ? 1 : 0))
					.put(codec).put((byte) 0)
					.putShort((short) (video ? width(ch) : 0)).putShort((short) (video ? (stream == 1 ? 192 : 96) : 0))
					.putInt(data.length).putInt((int) (ms / 1000)).put((byte) (ms % 1000 / 5)).put((byte) position).putShort((short) 0)
					.put(data);
			byte[] bytes = frame.array();
			for (int off = 0; off < bytes.length; off += 1400) {
				int len = Math.min(1400, bytes.length - off);
				ByteBuffer packet = ByteBuffer.allocate(4 + 12 + len);
				packet.put((byte) '$').put((byte) 0).putShort((short) (12 + len));
				packet.put((byte) 0x80).put((byte) ((off + len == bytes.length ? 0x80 : 0) | 96)).putShort((short) seq++)
						.putInt((int) (ms * 90)).putInt(ch);
				packet.put(bytes, off, len);
				c.write(packet.array());
			}
		}
	}

	private static final byte ITXH_H264 = 1;
	private static final byte ITXH_ULAW = 3;

	/** A GOP of a picture in one colour per channel: an IDR frame with SPS and PPS, then P frames. */
	private static byte[][] encode(int ch, int width, int height) {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(GOP);
		Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
		Arrays.fill(picture.getPlaneData(0), (byte) (ch * 37 % 200 - 100));
		Arrays.fill(picture.getPlaneData(1), (byte) (ch * 53 % 200 - 100));
		Arrays.fill(picture.getPlaneData(2), (byte) (100 - ch * 29 % 200));
		byte[][] gop = new byte[GOP][];
		for (int i = 0; i < GOP; i++) {
			ByteBuffer data = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
			gop[i] = new byte[data.remaining()];
			data.get(gop[i]);
		}
		return gop;
	}
}
