package com.melsalix.util.icodecHeader;

import java.util.Locale;

/**
 * The ITX codec header that the recorder puts in front of every frame it streams. A frame is sent
 * as the payload of one or more RTP packets with the same RTP timestamp, the last one with the
 * marker bit set; the header sits at the start of the first packet's payload.
 *
 * Byte layout (multi-byte fields big-endian, 24 bytes plus an optional extension):
 * <pre>
 *  0  4  magic "ITXH" (0x49 0x54 0x58 0x48); a payload without it has no codec header
 *  4  1  channel, 0-based
 *  5  1  frame type: 0 P frame, 1 or 5 I frame
 *  6  1  codec type: 1 H.264 (annex B), 2 H.265, 3 G.711 u-law audio (8000 Hz mono)
 *  7  1  resolution code (4, 20 and 134 mean only the upper half of the picture is shown)
 *  8  2  width in pixels
 * 10  2  height in pixels
 * 12  4  frame size: bytes of frame data following the header and its extension
 * 16  4  timestamp, seconds since the epoch (UTC)
 * 20  1  subsec, in units of 5 ms (0-199)
 * 21  1  reserved: position in the GOP, 0 for an I frame and +1 for each following P frame (0-127)
 * 22  2  extension length N (0 when none)
 * 24  N  extension: 2-byte SPS length, SPS, 2-byte PPS length, PPS (NAL units without start
 *        codes) for a decoder that needs them in front of an I frame that lacks them
 * </pre>
 */
public class ITXCodecHeader {
	public static final int SIZE = 24;
	public static final byte CODEC_H264 = 1;
	public static final byte CODEC_H265 = 2;
	public static final byte CODEC_ULAW = 3;

	private int channelId;
	private byte frameType;
	private byte codecType;
	private byte resolution;
	private int width;
	private int height;
	private int frameSize;
	private long timeStamp;
	private byte subSec;
	private byte reserved;
	private int length = SIZE;
	private byte[] sps;
	private byte[] pps;

	/**
	 * Reads the header at off, or returns null when the bytes there do not start with the magic.
	 */
	public static ITXCodecHeader parse(byte[] b, int off) {
		if (b.length - off < SIZE || b[off] != 'I' || b[off + 1] != 'T' || b[off + 2] != 'X' || b[off + 3] != 'H')
			return null;
		ITXCodecHeader h = new ITXCodecHeader();
		h.channelId = b[off + 4] & 0xFF;
		h.frameType = b[off + 5];
		h.codecType = b[off + 6];
		h.resolution = b[off + 7];
		h.width = u16(b, off + 8);
		h.height = u16(b, off + 10);
		h.frameSize = (u16(b, off + 12) << 16) | u16(b, off + 14);
		h.timeStamp = ((long) u16(b, off + 16) << 16) | u16(b, off + 18);
		h.subSec = b[off + 20];
		h.reserved = b[off + 21];
		int ext = u16(b, off + 22);
		h.length = SIZE + ext;
		if (ext >= 4 && b.length - off >= h.length) {
			int spsLen = u16(b, off + SIZE);
			h.sps = copy(b, off + SIZE + 2, spsLen);
			int p = off + SIZE + 2 + spsLen;
			h.pps = copy(b, p + 2, u16(b, p));
		}
		return h;
	}

	private static int u16(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	private static byte[] copy(byte[] b, int from, int len) {
		if (len == 0) return null;
		byte[] r = new byte[len];
		System.arraycopy(b, from, r, 0, len);
		return r;
	}

	/** Header bytes including the extension; the frame data starts this far after the magic. */
	public int getLength() {
		return length;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(byte channelId) {
		this.channelId = channelId & 0xFF;
	}

	public byte getFrameType() {
		return frameType;
	}

	public byte getCodecType() {
		return codecType;
	}

	public byte getResolution() {
		return resolution;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public byte getSubSec() {
		return subSec;
	}

	public byte getReserved() {
		return reserved;
	}

	/** SPS carried in the extension, or null. */
	public byte[] getSps() {
		return sps;
	}

	/** PPS carried in the extension, or null. */
	public byte[] getPps() {
		return pps;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "ch %d type %d codec %d %dx%d size %d ts %d.%03d gop %d",
				channelId, frameType, codecType, width, height, frameSize, timeStamp, (subSec & 0xFF) * 5, reserved);
	}
}
