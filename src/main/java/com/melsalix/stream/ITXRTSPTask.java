package com.melsalix.stream;

import android.os.Handler;
import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.android.AudioPlayer;
import com.melsalix.decoder.ITXDecoder2;
import com.melsalix.util.icodecHeader.ITXCodecHeader;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The RTSP session with the recorder, run on its own thread. It connects over TCP to
 * rtsp://host:port, sends the requests SendRequestMsg builds from the ITX state (OPTIONS,
 * DESCRIBE, SETUP, then PLAY, PAUSE, TEARDOWN as asked and GET_PARAMETER every 30 s) and reads
 * the replies and the interleaved media on the same connection:
 * <ul>
 * <li>A reply is matched to its request by CSeq. A 401 with WWW-Authenticate
 * (realm="..", nonce="..") sets ITX.realm, ITX.nonce and ITX.isRtspAuth and sends the request once
 * more with Digest authorization. The Session header of the SETUP reply (up to ';') becomes
 * ITX.RTSPid. Any status but 200 during OPTIONS/DESCRIBE/SETUP ends the session.</li>
 * <li>Media is '$', channel, 16-bit length, then an RTP packet (12-byte header, version 2).
 * Channel 0 carries the frames: each frame is the RTP payloads of consecutive packets up to the
 * one with the marker bit, and starts with an ITX codec header (layout in ITXCodecHeader).
 * Video frames go to the decoder's input queue, u-law audio (codec type 3) of the selected audio
 * channel to the audio player. Channel 1 is RTCP: a BYE (packet type 203) ends a playback
 * stream.</li>
 * </ul>
 * The activity's handler is told MSG_READY when SETUP has succeeded (then live/play/playback may
 * be asked), MSG_FIRST_FRAME (arg1 channel, obj the codec header) for the first frame after each
 * PLAY, MSG_EOF (obj the reason) when the recorder ends the stream or refuses a request, and
 * MSG_DISCONNECTED (obj the reason) when the connection fails.
 */
public class ITXRTSPTask implements Runnable {
	public static final int MSG_READY = 11;
	public static final int MSG_FIRST_FRAME = 12;
	public static final int MSG_EOF = 13;
	public static final int MSG_DISCONNECTED = 14;

	private static final int INIT = 0, READY = 1, PLAYING = 2, PAUSED = 3, STOPPED = 4;
	private static final String TAG = "ITXRTSPTask";

	/** A request that the session cannot take in its present state. */
	public static class CannotTransitStateException extends Exception {
		public CannotTransitStateException(String message) {
			super(message);
		}
	}

	/** The connection as the caller sees it. */
	public class Client {
		public Transport getTransport() {
			return transport;
		}
	}

	/** The TCP connection the requests and the media share. */
	public class Transport {
		/** Closes the connection once the requests already asked for are sent. */
		public void disconnect() {
			closing = true;
			try {
				sender.execute(new Runnable() {
					@Override
					public void run() {
						closeSocket();
					}
				});
			} catch (RejectedExecutionException e) {
				closeSocket();
			}
		}

		/** Takes no more requests; with wait, blocks up to 2 s until the asked ones are sent. */
		public void stopTransport(boolean wait) {
			sender.shutdown();
			if (wait) {
				try {
					sender.awaitTermination(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final ITXDecoder2 decoder;
	private final AudioPlayer audio;
	private final Handler handler;
	private final Client client = new Client();
	private final Transport transport = new Transport();
	private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
	private final Map<Integer, String> pending = new HashMap<Integer, String>();

	private volatile boolean running = true;
	private volatile boolean closing = false;
	private volatile int state = INIT;
	private Socket socket;
	private BufferedWriter writer;
	private boolean authTried;
	private boolean firstFramePending;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private byte[] frameRtpHeader;

	private int chMask;
	private int audioChMask;
	private long pbStartTime;
	private long pbEndTime;
	private boolean forward = true;
	private int speed = 1;
	private volatile int imageWidth;
	private volatile int imageHeight;

	/**
	 * @param decoder its input queue, when set, takes the video frames
	 * @param audio takes the audio frames
	 * @param handler told of the session's events (MSG_*)
	 */
	public ITXRTSPTask(String host, int port, String user, String password, ITXDecoder2 decoder,
			AudioPlayer audio, Handler handler) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.decoder = decoder;
		this.audio = audio;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), 10000);
			synchronized (this) {
				if (closing) {
					s.close();
					return;
				}
				socket = s;
			}
			writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1"));
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			ITX.userName = user;
			ITX.userPass = password;
			ITX.isRtspAuth = false;
			send("OPTIONS");
			while (running) {
				int b = in.read();
				if (b < 0)
					throw new EOFException("Connection closed by the recorder");
				if (b == '$')
					readInterleaved(in);
				else
					readMessage(in, b);
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "interrupted");
		} catch (IOException e) {
			if (running && !closing)
				notify(MSG_DISCONNECTED, 0, e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			state = STOPPED;
			sender.shutdown();
			closeSocket();
		}
	}

	public Client getClient() {
		return client;
	}

	/**
	 * With false the task ends, quietly, once the connection is closed (Transport.disconnect,
	 * which lets the requests already asked for go out first).
	 */
	public void setRunning(boolean running) {
		this.running = running;
		if (!running)
			closing = true;
	}

	/** Plays live video (play_mode 1) of the channels ITX holds. */
	public void live() throws CannotTransitStateException {
		check(state == READY || state == PLAYING || state == PAUSED, "live");
		ITX.play_mode = 1;
		play();
	}

	/**
	 * Sends PLAY again with the present ITX state: in playback (play_mode 2) from the start time
	 * forward or back from the end time, at the task's speed.
	 */
	public synchronized void play() throws CannotTransitStateException {
		check(state == READY || state == PLAYING || state == PAUSED, "play");
		if (ITX.play_mode == 2) {
			ITX.direction = forward;
			ITX.startTime = forward ? pbStartTime : pbEndTime;
			ITX.speed = speed;
		}
		state = PLAYING;
		submit("PLAY");
	}

	public void pause() throws CannotTransitStateException {
		check(state == PLAYING, "pause");
		state = PAUSED;
		submit("PAUSE");
	}

	/** Ends the session with TEARDOWN. */
	public void stop() throws CannotTransitStateException {
		check(state != STOPPED, "stop");
		boolean connected = state != INIT;
		state = STOPPED;
		if (connected)
			submit("TEARDOWN");
	}

	/**
	 * Plays recorded video: direction 1 forward from start, otherwise backward from end; times in
	 * seconds since the epoch.
	 */
	public synchronized void playback(long start, long end, int direction, int speed) throws CannotTransitStateException {
		check(state == READY || state == PLAYING || state == PAUSED, "playback");
		ITX.play_mode = 2;
		pbStartTime = start;
		pbEndTime = end;
		forward = direction == 1;
		this.speed = speed;
		play();
	}

	/** Plays forward from time (s) at twice the speed, up to 64x. */
	public synchronized void ff(long time) throws CannotTransitStateException {
		speed = Math.min(speed * 2, 64);
		playback(time, 0, 1, speed);
	}

	/** Plays backward from time (s) at twice the speed, up to 64x. */
	public synchronized void rev(long time) throws CannotTransitStateException {
		speed = Math.min(speed * 2, 64);
		playback(0, time, 0, speed);
	}

	/** Starts fast forward: direction 1 forward, and the speed ff doubles from. */
	public synchronized void setFasterForward(int direction, int speed) {
		forward = direction == 1;
		this.speed = speed;
	}

	/** Starts fast backward: direction 1 forward, and the speed rev doubles from. */
	public synchronized void setFasterBackward(int direction, int speed) {
		forward = direction == 1;
		this.speed = speed;
	}

	/** Sets the playback times (s) and direction for the next play(). */
	public synchronized void setPbParameter(long startTime, boolean forward, long endTime) {
		pbStartTime = startTime;
		pbEndTime = endTime;
		this.forward = forward;
	}

	public synchronized void setPbStartTime(long time) {
		pbStartTime = time;
	}

	public synchronized void setPbEndTime(long time) {
		pbEndTime = time;
	}

	/** Video channels asked for, bit 0 = channel 1. The request takes them from ITX. */
	public synchronized void setChMask(int mask) {
		chMask = mask;
	}

	/** Audio channels to ask for and play, bit 0 = channel 1; audio of others is dropped. */
	public synchronized void setAudioChMask(int mask) {
		audioChMask = mask;
		SendRequestMsg.audioChannelMask = mask;
	}

	/** Stream 1 (main, HD) or 2 (sub) for the single view; the request's Stream_index. */
	public void setStreamIndex(int index) {
		SendRequestMsg.HD = Integer.toString(index);
	}

	public synchronized boolean isForward() {
		return forward;
	}

	public synchronized int getSpeed() {
		return speed;
	}

	/** Picture size of the last frame received. */
	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	private void check(boolean allowed, String request) throws CannotTransitStateException {
		if (!allowed)
			throw new CannotTransitStateException(request + " not possible in state " + state);
	}

	private void notify(int what, int arg1, Object obj) {
		if (handler != null)
			handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}

	/** Sends one request; SendRequestMsg reads the shared ITX.command and ITX.RTSPSeqNb. */
	private void send(String method) throws IOException {
		synchronized (ITXRTSPTask.class) {
			ITX.command = method;
			if (SendRequestMsg.send_RTSP_request(writer, host + ":" + port) != 0)
				throw new IOException(method + " could not be sent");
			synchronized (pending) {
				pending.put(ITX.RTSPSeqNb, method);
			}
		}
	}

	/** Sends the request on the sender thread, after the ones asked before. */
	private void submit(final String method) {
		try {
			sender.execute(new Runnable() {
				@Override
				public void run() {
					try {
						send(method);
					} catch (IOException e) {
						closeSocket();
					}
				}
			});
		} catch (RejectedExecutionException e) {
			Log.d(TAG, method + " after the transport stopped");
		}
	}

	private synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.d(TAG, "close", e);
			}
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new EOFException("Connection closed by the recorder");
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	private static String param(String header, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
		return m.find() ? m.group(1) : "";
	}

	/** Reads a reply (or a request from the recorder, which is not answered). */
	private void readMessage(DataInputStream in, int first) throws IOException {
		String status = (char) first + readLine(in);
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH), line.substring(colon + 1).trim());
		}
		if (headers.get("content-length") != null)
			in.readFully(new byte[Integer.parseInt(headers.get("content-length"))]);
		String[] parts = status.split(" ");
		if (!status.startsWith("RTSP/") || parts.length < 2 || headers.get("cseq") == null)
			return;
		String method;
		synchronized (pending) {
			method = pending.remove(Integer.parseInt(headers.get("cseq")));
		}
		if (method == null)
			return;
		int code = Integer.parseInt(parts[1]);
		String auth = headers.get("www-authenticate");
		if (code == 401 && auth != null && !authTried) {
			authTried = true;
			ITX.realm = param(auth, "realm");
			ITX.nonce = param(auth, "nonce");
			ITX.isRtspAuth = true;
			send(method);
			return;
		}
		if (code != 200) {
			if (state == INIT)
				throw new IOException(method + ": " + status);
			notify(MSG_EOF, 0, method + ": " + status);
			return;
		}
		if (method.equals("OPTIONS")) {
			send("DESCRIBE");
		} else if (method.equals("DESCRIBE")) {
			send("SETUP");
		} else if (method.equals("SETUP")) {
			String session = headers.get("session") == null ? "" : headers.get("session");
			ITX.RTSPid = session.split(";")[0].trim();
			if (state == INIT)
				state = READY;
			sender.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					if (state != STOPPED) {
						try {
							send("GET_PARAMETER");
						} catch (IOException e) {
							closeSocket();
						}
					}
				}
			}, 30, 30, TimeUnit.SECONDS);
			notify(MSG_READY, 0, null);
		} else if (method.equals("PLAY")) {
			// Frames before this reply belong to the stream asked for before.
			SyncManager sync = SyncManager.getSyncManager();
			if (sync.takeInputQueueclearFlag() && decoder.getInput_queue() != null)
				decoder.getInput_queue().clear();
			if (sync.takeOutputQueueclearFlag() && decoder.getOutput_queue_bmdata() != null)
				decoder.getOutput_queue_bmdata().clear();
			firstFramePending = true;
		}
	}

	private void readInterleaved(DataInputStream in) throws IOException, InterruptedException {
		int channel = in.readUnsignedByte();
		int length = in.readUnsignedShort();
		byte[] packet = new byte[length];
		in.readFully(packet);
		if (channel == 1) {
			if (length > 1 && (packet[1] & 0xFF) == 203)
				notify(MSG_EOF, 0, "BYE");
			return;
		}
		if (channel != 0 || length < 12 || (packet[0] & 0xC0) != 0x80)
			return;
		int off = 12 + 4 * (packet[0] & 0x0F);
		if ((packet[0] & 0x10) != 0 && off + 4 <= length)
			off += 4 + 4 * (((packet[off + 2] & 0xFF) << 8) | (packet[off + 3] & 0xFF));
		int end = (packet[0] & 0x20) != 0 ? length - (packet[length - 1] & 0xFF) : length;
		if (off > end)
			return;
		if (frameRtpHeader == null) {
			frameRtpHeader = new byte[12];
			System.arraycopy(packet, 0, frameRtpHeader, 0, 12);
		}
		frame.write(packet, off, end - off);
		if ((packet[1] & 0x80) == 0)
			return;
		ITXRTPData data = new ITXRTPData(frameRtpHeader, frame.toByteArray());
		frame.reset();
		frameRtpHeader = null;
		deliver(data);
	}

	private void deliver(ITXRTPData data) throws InterruptedException {
		ITXCodecHeader header = data.getHeader();
		if (header != null && header.getCodecType() == ITXCodecHeader.CODEC_ULAW) {
			int mask;
			synchronized (this) {
				mask = audioChMask;
			}
			if (header.getChannelId() < 32 && (mask & (1 << header.getChannelId())) != 0)
				audio.offer(data.getPayload());
			return;
		}
		if (header != null) {
			imageWidth = header.getWidth();
			imageHeight = header.getHeight();
			if (firstFramePending) {
				firstFramePending = false;
				notify(MSG_FIRST_FRAME, header.getChannelId(), header);
			}
		}
		BlockingQueue<ITXRTPData> queue = decoder.getInput_queue();
		if (queue == null || state == PAUSED)
			return;
		// Playback waits for the decoder; live drops what it cannot take in time.
		if (ITX.play_mode == 2)
			queue.put(data);
		else
			queue.offer(data);
	}
}
