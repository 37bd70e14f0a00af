/*
 * Builds RTSP 1.0 request text from the connection state kept in ITX and sends it to the server.
 * That state is the current command, sequence number, session id, credentials, nonce, play mode
 * and view settings. Each send_RTSP_request call increments ITX.RTSPSeqNb, picks the live or
 * playback path from ITX.play_mode, and builds the text for whichever method ITX.command names, so
 * the caller must set the command and any needed session or nonce fields first. DESCRIBE and SETUP
 * add a Digest Authorization header built with MD5_Hash when ITX.isRtspAuth is set. PLAY puts
 * channel masks, stream index and the playback window into the URL through setChannelMask,
 * audioMask and setPlaybackParam. The two overloads build identical text and differ only in
 * writing to a BufferedWriter or to a SocketChannel.
 */
package com.melsalix.stream;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.activities.util.FrameTypeSelector;
import com.melsalix.utils.ByteUtils;

import java.io.BufferedWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SendRequestMsg {

	/**
	 * Stream_index sent in PLAY when exactly one channel is viewed (current_view_cnt == 1); every
	 * other layout sends "2".
	 */
	public static String HD = "2";

	/**
	 * Audio channels to ask for, bit 0 = channel 1, sent as 0x0000HHLL like the video mask. The
	 * RTSP task sets it from the activity's choice; 0 asks for no audio.
	 */
	public static int audioChannelMask = 0;

	/**
	 * Joins the parts with ':' as the Digest scheme expects, hashes the joined bytes (platform
	 * default charset) with MD5 and returns lowercase hex padded to 32 characters; for {"a","b"}
	 * the bytes hashed are "a:b", and an empty array hashes nothing.
	 */
	public static String MD5_Hash(String[] s) {
		MessageDigest m = null;

		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < s.length; i += 1) {
			if (i > 0) {
				m.update(":".getBytes(), 0, 1);
			}
			byte[] bytes = s[i].getBytes();
			m.update(bytes, 0, bytes.length);
		}

		// Signum 1 keeps the 16-byte digest positive; toString(16) drops leading zero nibbles, so
		// a digest starting with byte 0x0a yields 31 characters and the loop below adds one '0'.
		BigInteger hash = new BigInteger(1, m.digest());
		String hashtext = hash.toString(16);

		// Now we need to zero pad it if you actually want the full 32 chars.
		while (hashtext.length() < 32) {
			hashtext = "0" + hashtext;
		}
		return hashtext;
	}

	/**
	 * Returns 0 once the text is written and flushed, or 2999 if building or writing throws. A
	 * command matching no branch leaves the request empty, and that empty text is still written
	 * with 0 returned.
	 */
	public static int send_RTSP_request(BufferedWriter w, String baseURL) {// 请求信令组装 中间需要 换行符 \r\n 此处包含对播放回放不同命令的组装
		StringBuffer request = new StringBuffer();
		FrameTypeSelector fts = new FrameTypeSelector();
		// Incremented before building, so the CSeq header carries the new value and a failed send
		// still uses up a number.
		ITX.RTSPSeqNb++;
		int error = 2999;

		try {
			String praseUrl = null;
			// play_mode 1 selects the live path; every other value selects playback.
			if (ITX.play_mode == 1)
				praseUrl = "live";
			else
				praseUrl = "playback";

			if (ITX.command.equals("OPTIONS")) {
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + " RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("DESCRIBE")) {
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + " RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("Accept: application/sdp\r\n");

				// Digest response is MD5(HA1:nonce:HA2) with HA1 = MD5(user:realm:password) and
				// HA2 = MD5(method:uri); the uri hashed must match the uri field written below,
				// and ITX.realm and ITX.nonce must already hold the server's challenge values.
				if (ITX.isRtspAuth == true) {
					String[] data = { ITX.userName, ITX.realm, ITX.userPass };
					String[] data2 = { "DESCRIBE", "rtsp://" + baseURL + "/"
							+ praseUrl };

					String HA1 = MD5_Hash(data);
					String HA2 = MD5_Hash(data2);
					String[] dataFinal = { HA1, ITX.nonce, HA2 };
					String response = MD5_Hash(dataFinal);

					request.append("Authorization: Digest username="
							+ "\"" + ITX.userName + "\"" + ", ");
					request.append("realm=" + "\"" + ITX.realm + "\"" + ", ");
					request.append("nonce=" + "\"" + ITX.nonce + "\"" + ", ");
					request.append("uri=" + "\"" + "rtsp://" + baseURL + "/"
							+ praseUrl + "\"" + ", ");
					request.append("response=" + "\"" + response + "\"" + " ");
					request.append("\r\n");
				}

				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("SETUP")) {
				// SETUP targets track0 and asks for RTP carried over this same TCP connection on
				// interleaved channels 0 and 1.
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + "/track0" + " RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=play\r\n");

				if (ITX.isRtspAuth == true) {
					String[] data = { ITX.userName, ITX.realm, ITX.userPass };
					String[] data2 = { "SETUP", "rtsp://" + baseURL + "/"
							+ praseUrl };

					String HA1 = MD5_Hash(data);
					String HA2 = MD5_Hash(data2);
					String[] dataFinal = { HA1, ITX.nonce, HA2 };
					String response = MD5_Hash(dataFinal);

					request.append("Authorization: Digest username="
							+ "\"" + ITX.userName + "\"" + ", ");
					request.append("realm=" + "\"" + ITX.realm + "\"" + ", ");
					request.append("nonce=" + "\"" + ITX.nonce + "\"" + ", ");
					request.append("uri=" + "\"" + "rtsp://" + baseURL + "/"
							+ praseUrl + "\"" + ", ");
					request.append("response=" + "\"" + response + "\"" + " ");
					request.append("\r\n");
				}

				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("PLAY")) {
				if (ITX.play_mode == 1) {

					// Stream_index stays "2" unless a single channel is shown, in which case HD is
					// sent.
					String streamMode = "2";
					if (ITX.current_view_cnt == 1)
						streamMode = HD;
					// Live PLAY puts both masks, the stream index and the I-frame flag in the
					// query after "/live/"; the flag starts as "1" or "0" from isIframeOnly and is
					// passed through FrameTypeSelector.getFrameType.
					request.append(ITX.command + " rtsp://" + baseURL + "/"
									+ praseUrl + "/?Live_video_channel_mask="
									+ setChannelMask()
									+ "&Live_audio_channel_mask=" + audioMask() + "&Stream_index="
									+ streamMode + "&Iframe_only="
									+ fts.getFrameType(ITX.isIframeOnly ? "1" : "0") + " RTSP/1.0\r\n");

				} else {

					// Four slots filled by setPlaybackParam in the order start, end, direction,
					// speed.
					String[] playbackParam = new String[4];
					setPlaybackParam(playbackParam);

					String streamMode = "2";
					if (ITX.current_view_cnt == 1)
						streamMode = HD;

					Log.i(SendRequestMsg.class.getSimpleName(),
							"PLAYBACK : " + playbackParam[0] + "  "
									+ playbackParam[1] + "  "
									+ playbackParam[2] + "  "
									+ playbackParam[3]);

					// Playback PLAY appends the query directly after "playback" and ends the URI
					// with "/" before the version.
					request.append(ITX.command
							+ " rtsp://"
							+ baseURL
							+ "/"
							+ praseUrl
							+ "?Pb_video_channel_mask="
							+ setChannelMask()
							+ "&Pb_audio_channel_mask=" + audioMask() + "&Stream_index="
							+ streamMode + "&Iframe_only="
							+ fts.getFrameType(ITX.isIframeOnly ? "1" : "0") + "&Pb_start_time="
							+ playbackParam[0] + "&Pb_end_time="
							+ playbackParam[1] + "&Pb_direction="
							+ playbackParam[2] + "&Pb_speed="
							+ playbackParam[3] + "/ RTSP/1.0\r\n");
				}

				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				// PLAY, PAUSE, TEARDOWN and GET_PARAMETER all send ITX.RTSPid, so the session id
				// from the SETUP reply must be stored before any of them.
				request.append("Session:" + ITX.RTSPid + "\r\n");
				request.append("Range: npt=0.000-\r\n");
				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("TEARDOWN")
					|| ITX.command.equals("PAUSE")) {
				// PAUSE and TEARDOWN share one request shape, differing only in the method word
				// taken from ITX.command.
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + "/ RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("Session: " + ITX.RTSPid + "\r\n");
				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("GET_PARAMETER")) {
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + " RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				// GET_PARAMETER sends empty time_zone and dst_onoff headers and, unlike the other
				// methods, no User-Agent line.
				request.append("time_zone: \r\n");
				request.append("dst_onoff: \r\n");
				request.append("Session: " + ITX.RTSPid + "\r\n");
				request.append("\r\n");
			}

			Log.i(SendRequestMsg.class.getSimpleName(), "SEND : "
					+ request.toString());
			w.write(request.toString());
			// Flushing pushes the buffered text onto the connection now instead of when the
			// writer's buffer fills.
			w.flush();

			error = 0;
		} catch (Exception e) {
		}

		return error;
	}

	/**
	 * Builds the same request text as the BufferedWriter overload but writes it to a
	 * SocketChannel; returns 0 after the write call or 2999 on any exception.
	 */
	public static int send_RTSP_request(SocketChannel channel, String baseURL) {// 请求信令组装
																				// 中间需要
																				// 换行符
																				// \r\n
																				// 此处包含对播放回放不同命令的组装
		StringBuffer request = new StringBuffer();
		FrameTypeSelector fts = new FrameTypeSelector();
		ITX.RTSPSeqNb++;
		int error = 2999;

		try {
			String praseUrl = null;
			if (ITX.play_mode == 1)
				praseUrl = "live";
			else
				praseUrl = "playback";

			if (ITX.command.equals("OPTIONS")) {
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + " RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("DESCRIBE")) {
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + " RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("Accept: application/sdp\r\n");

				if (ITX.isRtspAuth == true) {
					String[] data = { ITX.userName, ITX.realm, ITX.userPass };
					String[] data2 = { "DESCRIBE", "rtsp://" + baseURL + "/"
							+ praseUrl };

					String HA1 = MD5_Hash(data);
					String HA2 = MD5_Hash(data2);
					String[] dataFinal = { HA1, ITX.nonce, HA2 };
					String response = MD5_Hash(dataFinal);

					request.append("Authorization: Digest username="
							+ "\"" + ITX.userName + "\"" + ", ");
					request.append("realm=" + "\"" + ITX.realm + "\"" + ", ");
					request.append("nonce=" + "\"" + ITX.nonce + "\"" + ", ");
					request.append("uri=" + "\"" + "rtsp://" + baseURL + "/"
							+ praseUrl + "\"" + ", ");
					request.append("response=" + "\"" + response + "\"" + " ");
					request.append("\r\n");
				}

				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("SETUP")) {
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + "/track0" + " RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=play\r\n");

				if (ITX.isRtspAuth == true) {
					String[] data = { ITX.userName, ITX.realm, ITX.userPass };
					String[] data2 = { "SETUP", "rtsp://" + baseURL + "/"
							+ praseUrl };

					String HA1 = MD5_Hash(data);
					String HA2 = MD5_Hash(data2);
					String[] dataFinal = { HA1, ITX.nonce, HA2 };
					String response = MD5_Hash(dataFinal);

					request.append("Authorization: Digest username="
							+ "\"" + ITX.userName + "\"" + ", ");
					request.append("realm=" + "\"" + ITX.realm + "\"" + ", ");
					request.append("nonce=" + "\"" + ITX.nonce + "\"" + ", ");
					request.append("uri=" + "\"" + "rtsp://" + baseURL + "/"
							+ praseUrl + "\"" + ", ");
					request.append("response=" + "\"" + response + "\"" + " ");
					request.append("\r\n");
				}

				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("PLAY")) {
				if (ITX.play_mode == 1) {

					String streamMode = "2";
					if (ITX.current_view_cnt == 1)
						streamMode = HD;
					request.append(ITX.command + " rtsp://" + baseURL + "/"
							+ praseUrl + "/?Live_video_channel_mask="
							+ setChannelMask()
							+ "&Live_audio_channel_mask=" + audioMask() + "&Stream_index="
							+ streamMode + "&Iframe_only="
							+ fts.getFrameType(ITX.isIframeOnly ? "1" : "0")
							+ " RTSP/1.0\r\n");
				} else {

					String[] playbackParam = new String[4];
					setPlaybackParam(playbackParam);

					String streamMode = "2";
					if (ITX.current_view_cnt == 1)
						streamMode = HD;

					Log.i(SendRequestMsg.class.getSimpleName(),
							"PLAYBACK : " + playbackParam[0] + "  "
									+ playbackParam[1] + "  "
									+ playbackParam[2] + "  "
									+ playbackParam[3]);

					request.append(ITX.command
							+ " rtsp://"
							+ baseURL
							+ "/"
							+ praseUrl
							+ "?Pb_video_channel_mask="
							+ setChannelMask()
							+ "&Pb_audio_channel_mask=" + audioMask() + "&Stream_index="
							+ streamMode + "&Iframe_only="
							+ fts.getFrameType(ITX.isIframeOnly ? "1" : "0") + "&Pb_start_time="
							+ playbackParam[0] + "&Pb_end_time="
							+ playbackParam[1] + "&Pb_direction="
							+ playbackParam[2] + "&Pb_speed="
							+ playbackParam[3] + "/ RTSP/1.0\r\n");
				}

				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("Session:" + ITX.RTSPid + "\r\n");
				request.append("Range: npt=0.000-\r\n");
				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("TEARDOWN")
					|| ITX.command.equals("PAUSE")) {
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + "/ RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("Session: " + ITX.RTSPid + "\r\n");
				request.append("User-Agent: ITX Security \r\n");
				request.append("\r\n");

			} else if (ITX.command.equals("GET_PARAMETER")) {
				request.append(ITX.command + " rtsp://" + baseURL + "/"
						+ praseUrl + " RTSP/1.0\r\n");
				request.append("CSeq: " + ITX.RTSPSeqNb + "\r\n");
				request.append("time_zone: \r\n");
				request.append("dst_onoff: \r\n");
				request.append("Session: " + ITX.RTSPid + "\r\n");
				request.append("\r\n");
			}

			Log.i(SendRequestMsg.class.getSimpleName(), "SEND : "
					+ request.toString());
			// The text is encoded with the platform default charset and wrapped in one buffer for
			// a single write call.
			channel.write(ByteBuffer.wrap(request.toString().getBytes()));

			error = 0;
		} catch (Exception e) {
			e.getStackTrace();
		}

		return error;
	}

	/**
	 * Formats audioChannelMask as "0x" plus eight zero-padded lowercase hex digits, so 3 becomes
	 * "0x00000003".
	 */
	private static String audioMask() {
		return String.format("0x%08x", audioChannelMask);
	}

	// 字节BYTE数组 转换成 十六进制数 并 组装成 通道掩码 的格式
	private static String setChannelMask() {

		// Marks channels currentViewChannel through currentViewChannel + current_view_cnt - 1
		// (1-based). Zero-based index k maps to bit k of a 16-bit mask, with channels 1-8 in
		// residual (the low byte) and 9-16 in mask (the high byte). The result is "0x0000" +
		// high-byte hex + low-byte hex. Example: currentViewChannel 1 and count 4 set indexes 0-3,
		// giving residual 15 and mask 0. Example: currentViewChannel 9 and count 4 give mask 15
		// and residual 0. Channels past 16 are not encoded.
		int mask = 0;
		int residual = 0;
		// i runs 7 down to 0, so index 15-i covers 8..15 and bit 7-i is that index minus 8.
		for (int i = 7; i >= 0; i--) {
			if ((15 - i) >= (ITX.currentViewChannel - 1)
					&& (15 - i) <= (ITX.currentViewChannel + ITX.current_view_cnt - 2)) {
				mask += (int) Math.pow(2, 7 - i);
			}
		}
		String type = "0x0000";
		// The (byte) cast keeps the low eight bits; values above 127 become negative bytes but
		// keep the same bit pattern for the hex text.
		String mask_h = type + ByteUtils.toHexString((byte)mask);

		// Here 15-i covers indexes 0..7 and is used directly as the bit number.
		for (int i = 15; i >= 8; i--) {
			if ((15 - i) >= (ITX.currentViewChannel - 1)
					&& (15 - i) <= (ITX.currentViewChannel + ITX.current_view_cnt - 2)) {
				residual += (int) Math.pow(2, (15 - i));
			}
		}

		String mask_l = ByteUtils.toHexString((byte)residual);
		String finalMask = mask_h + mask_l;
		Log.e("conver", finalMask);
		return finalMask;
	}

	/**
	 * Forward playback sends startTime as the start with end "0"; backward sends startTime as the
	 * end with start "0". Speed is ITX.speed as decimal text. The array must have at least four
	 * slots.
	 */
	private static void setPlaybackParam(String[] playbackParam) {

		if (ITX.direction) {
			playbackParam[0] = Long.toString(ITX.startTime); // start
			playbackParam[1] = "0"; // end
			playbackParam[2] = "Forward"; // direction
		} else {
			playbackParam[1] = Long.toString(ITX.startTime); // end
			playbackParam[0] = "0"; // start
			playbackParam[2] = "Backward"; // direction
		}

		playbackParam[3] = Integer.toString(ITX.speed); // speed
	}

}
