package com.melsalix.nviewer.activities.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads 16-bit little-endian PCM from another stream and gives it out G.711 u-law encoded, one
 * byte per sample, for at most max samples.
 */
public class UlawEncoderInputStream extends InputStream {
	/** Set once any sample has been encoded; AudioBackChannel clears it when recording stops. */
	public static boolean audioFlag = false;

	private final InputStream in;
	private int left;

	public UlawEncoderInputStream(InputStream in, int max) {
		this.in = in;
		this.left = max;
	}

	/** u-law code of one 16-bit sample (G.711: bias 0x84, clipped at 32635). */
	public static byte encode(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
		int exponent = 7;
		while (exponent > 0 && (magnitude & (0x4000 >> (7 - exponent))) == 0) exponent--;
		int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	@Override
	public int read() throws IOException {
		if (left <= 0) return -1;
		int lo = in.read();
		int hi = in.read();
		if (lo < 0 || hi < 0) return -1;
		left--;
		audioFlag = true;
		return encode((short) ((hi << 8) | lo)) & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int c = read();
			if (c < 0) break;
			b[off + n++] = (byte) c;
		}
		return n == 0 && len > 0 ? -1 : n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
