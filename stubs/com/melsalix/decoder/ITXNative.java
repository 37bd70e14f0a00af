/*
 * Stand-in for com.melsalix.decoder.ITXNative, the JNI face of the maker's native codec library,
 * which cannot be had. It keeps the static methods ITXDecoder2 calls and decodes H.264 (codec
 * type 1, annex B, see ITXCodecHeader) in pure Java with JCodec (org.jcodec:jcodec). Other codecs
 * are not decoded (-1). There is no fisheye dewarping: the "fisheye" calls decode the picture as
 * it is, and the fisheye output size is the size of the last decoded picture. itxMuxer writes the
 * recorded annex B file as MP4 with JCodec's muxer.
 */
package com.melsalix.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import com.melsalix.util.icodecHeader.ITXCodecHeader;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ITXNative {
	private static final String TAG = "ITXNative";
	private static final int MAX_CH = 64;
	private static final H264Decoder[] decoders = new H264Decoder[MAX_CH];
	private static final byte[][][] buffers = new byte[MAX_CH][][];
	private static int outWidth = 640;
	private static int outHeight = 360;
	private static float[] fishEyePosition = new float[3];

	/** Makes the decoder of a channel; returns the channel, or -1 for a codec it cannot decode. */
	public static synchronized int itxDecodeInit2(byte codecType, int chId) {
		if (chId < 0 || chId >= MAX_CH) return -1;
		decoders[chId] = codecType == ITXCodecHeader.CODEC_H264 ? new H264Decoder() : null;
		buffers[chId] = null;
		return decoders[chId] == null ? -1 : chId;
	}

	public static synchronized int itxDecodeDelete2(int chId) {
		if (chId < 0 || chId >= MAX_CH) return -1;
		decoders[chId] = null;
		buffers[chId] = null;
		return 0;
	}

	/**
	 * Decodes one frame and scales the picture into the bitmap. Returns 1 for a picture, 0 when
	 * the data held only parameter sets, -1 when nothing can be shown (no decoder, error, or
	 * render false: decoded to keep the references, not drawn).
	 */
	public static int itxDecodeToBitmap(Bitmap bitmap, byte[] payload, int width, int height, byte frameType,
			byte codecType, int chId, boolean render) {
		Picture pic = decode(payload, codecType, chId);
		if (pic == null) return decoded(chId) ? 0 : -1;
		if (!render) return -1;
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		int pw = pic.getCroppedWidth(), ph = pic.getCroppedHeight(), stride = pic.getPlaneWidth(0);
		byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
		int[] argb = new int[bw * bh];
		for (int j = 0; j < bh; j++) {
			int sy = j * ph / bh;
			for (int i = 0; i < bw; i++) {
				int sx = i * pw / bw;
				int c = (sy >> 1) * (stride >> 1) + (sx >> 1);
				int yy = y[sy * stride + sx] + 128, uu = u[c], vv = v[c];
				int r = yy + ((91881 * vv) >> 16);
				int g = yy - ((22554 * uu + 46802 * vv) >> 16);
				int b = yy + ((116130 * uu) >> 16);
				argb[j * bw + i] = 0xFF000000 | (clip(r) << 16) | (clip(g) << 8) | clip(b);
			}
		}
		bitmap.setPixels(argb, 0, bw, 0, 0, bw, bh);
		return 1;
	}

	/** No dewarping here: the picture is decoded as it is. */
	public static int itxDecodeToFishEyeBitmap(Bitmap bitmap, byte[] payload, int width, int height, byte frameType,
			byte codecType, int chId, boolean render) {
		return itxDecodeToBitmap(bitmap, payload, width, height, frameType, codecType, chId, render);
	}

	/** Decodes one frame into the buffer as I420 (Y, then U, then V planes, cropped). */
	public static int itxDecodeToByteBuffer(ByteBuffer bb, byte[] payload, int width, int height, byte frameType,
			byte codecType, int chId) {
		Picture pic = decode(payload, codecType, chId);
		if (pic == null) return decoded(chId) ? 0 : -1;
		bb.clear();
		for (int p = 0; p < 3; p++) {
			int w = p == 0 ? pic.getCroppedWidth() : pic.getCroppedWidth() / 2;
			int h = p == 0 ? pic.getCroppedHeight() : pic.getCroppedHeight() / 2;
			byte[] data = pic.getPlaneData(p);
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w && bb.hasRemaining(); i++)
					bb.put((byte) (data[j * pic.getPlaneWidth(p) + i] + 128));
		}
		bb.flip();
		return 1;
	}

	public static synchronized int getFishEyeOutWidth() {
		return outWidth;
	}

	public static synchronized int getFishEyeOutHeight() {
		return outHeight;
	}

	/** Kept for the dewarping the native library did; nothing here uses it. */
	public static synchronized void itxSetFishEyeSetPosition(float videoPos, float zoomFactor, float viewPos60) {
		fishEyePosition = new float[] { videoPos, zoomFactor, viewPos60 };
	}

	/**
	 * Writes the annex B H.264 file as an MP4 file at fps frames per second; returns 0, or -1 on
	 * failure.
	 */
	public static int itxMuxer(String annexBPath, String mp4Path, long fps) {
		SeekableByteChannel out = null;
		try {
			ByteBuffer all = NIOUtils.fetchFromFile(new File(annexBPath));
			ByteBuffer scan = all.duplicate();
			ByteBuffer nal;
			Size size = null;
			while (size == null && (nal = H264Utils.nextNALUnit(scan)) != null) {
				if ((nal.get() & 0x1F) == 7) {
					SeqParameterSet s = H264Utils.readSPS(nal);
					size = new Size((s.picWidthInMbsMinus1 + 1) * 16, SeqParameterSet.getPicHeightInMbs(s) * 16);
				}
			}
			if (size == null) return -1;
			out = NIOUtils.writableChannel(new File(mp4Path));
			MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
			MuxerTrack track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420));
			// NAL units are grouped into frames: a frame ends before an SPS, an access unit
			// delimiter or the first slice of the next picture (first_mb_in_slice 0).
			List<ByteBuffer> nals = new ArrayList<ByteBuffer>();
			boolean slice = false, idr = false;
			long n = 0;
			do {
				nal = H264Utils.nextNALUnit(all);
				int type = nal == null ? -1 : nal.get(nal.position()) & 0x1F;
				boolean first = (type == 1 || type == 5) && nal.remaining() > 1 && (nal.get(nal.position() + 1) & 0x80) != 0;
				if (slice && (nal == null || type == 7 || type == 9 || first)) {
					ByteBuffer data = H264Utils.joinNALUnits(nals);
					data.flip();
					track.addFrame(Packet.createPacket(data, n, (int) fps, 1, n,
							idr ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
					n++;
					nals.clear();
					slice = idr = false;
				}
				if (nal != null) {
					nals.add(nal);
					slice |= type == 1 || type == 5;
					idr |= type == 5;
				}
			} while (nal != null);
			muxer.finish();
			return 0;
		} catch (Exception e) {
			Log.e(TAG, "itxMuxer " + annexBPath, e);
			return -1;
		} finally {
			NIOUtils.closeQuietly(out);
		}
	}

	private static int clip(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	private static synchronized boolean decoded(int chId) {
		return chId >= 0 && chId < MAX_CH && decoders[chId] != null;
	}

	private static synchronized Picture decode(byte[] payload, byte codecType, int chId) {
		if (codecType != ITXCodecHeader.CODEC_H264 || chId < 0 || chId >= MAX_CH || decoders[chId] == null)
			return null;
		try {
			ByteBuffer data = ByteBuffer.wrap(payload);
			if (buffers[chId] == null || H264Utils.iFrame(data.duplicate())) {
				VideoCodecMeta meta = decoders[chId].getCodecMeta(data.duplicate());
				if (meta != null && meta.getSize() != null) {
					Size s = meta.getSize();
					if (buffers[chId] == null || buffers[chId][0].length < ((s.getWidth() + 15) & ~15) * ((s.getHeight() + 15) & ~15))
						buffers[chId] = Picture.create((s.getWidth() + 15) & ~15, (s.getHeight() + 15) & ~15, ColorSpace.YUV420J).getData();
				}
			}
			if (buffers[chId] == null) return null;
			Picture pic = decoders[chId].decodeFrame(data, buffers[chId]);
			if (pic != null) {
				outWidth = pic.getCroppedWidth();
				outHeight = pic.getCroppedHeight();
			}
			return pic;
		} catch (Exception e) {
			Log.e(TAG, "decode ch " + chId, e);
			return null;
		}
	}
}
