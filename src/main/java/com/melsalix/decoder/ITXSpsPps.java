package com.melsalix.decoder;

import com.melsalix.util.icodecHeader.ITXCodecHeader;

/**
 * The SPS and PPS that a codec header carries in its extension (see ITXCodecHeader), as annex B
 * NAL units to put in front of the frame for the decoder.
 */
public class ITXSpsPps {
	private static final byte[] START_CODE = { 0, 0, 0, 1 };

	/** Start code and SPS, or null when the header carries none. */
	public static byte[] get_sps_from_icodec(ITXCodecHeader header) {
		return withStartCode(header.getSps());
	}

	/** Start code and PPS, or null when the header carries none. */
	public static byte[] get_pps_from_icodec(ITXCodecHeader header) {
		return withStartCode(header.getPps());
	}

	private static byte[] withStartCode(byte[] nal) {
		if (nal == null) return null;
		byte[] r = new byte[START_CODE.length + nal.length];
		System.arraycopy(START_CODE, 0, r, 0, START_CODE.length);
		System.arraycopy(nal, 0, r, START_CODE.length, nal.length);
		return r;
	}
}
