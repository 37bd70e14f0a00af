package com.melsalix.stream;

import com.melsalix.util.icodecHeader.ITXCodecHeader;

/**
 * One frame as received over RTP: the RTP header of its first packet, the ITX codec header (see
 * ITXCodecHeader for the layout; null when the payload has none) and the frame data after it.
 */
public class ITXRTPData {
	private final byte[] rtpHeader;
	private final ITXCodecHeader header;
	private final byte[] payload;
	private Sps sps;

	/**
	 * @param rtpHeader the 12 fixed bytes of the first RTP packet of the frame
	 * @param data the RTP payloads of the frame's packets joined together
	 */
	public ITXRTPData(byte[] rtpHeader, byte[] data) {
		this.rtpHeader = rtpHeader;
		this.header = ITXCodecHeader.parse(data, 0);
		int off = header == null ? 0 : Math.min(header.getLength(), data.length);
		int len = data.length - off;
		if (header != null && header.getFrameSize() > 0 && header.getFrameSize() < len)
			len = header.getFrameSize();
		payload = new byte[len];
		System.arraycopy(data, off, payload, 0, len);
	}

	public ITXCodecHeader getHeader() {
		return header;
	}

	/** The frame data, without the codec header. */
	public byte[] getPayload() {
		return payload;
	}

	public byte[] getRtpHeader() {
		return rtpHeader;
	}

	/**
	 * The sequence parameter set of an H.264 payload without codec header, read from its first
	 * SPS NAL unit; all fields stay 0 when there is none.
	 */
	public Sps getSps() {
		if (sps == null)
			sps = new Sps(payload);
		return sps;
	}

	/** The SPS fields (H.264 7.3.2.1.1) that tell the picture size. */
	public static class Sps {
		public int pic_width_in_mbs_minus1;
		public int pic_height_in_map_units_minus1;
		public boolean frame_mbs_only_flag;
		public int frame_crop_top_offset;
		public int frame_crop_bottom_offset;

		private byte[] rbsp;
		private int bit;

		Sps(byte[] b) {
			for (int i = 0; i + 4 < b.length; i++) {
				if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1 && (b[i + 3] & 0x1F) == 7) {
					try {
						read(b, i + 4);
					} catch (ArrayIndexOutOfBoundsException e) {
						// truncated SPS: what was read stays
					}
					return;
				}
			}
		}

		private void read(byte[] b, int from) {
			// drop the emulation prevention bytes (00 00 03)
			rbsp = new byte[b.length - from];
			int n = 0, zeros = 0;
			for (int i = from; i < b.length; i++) {
				if (zeros >= 2 && b[i] == 3) {
					zeros = 0;
					continue;
				}
				zeros = b[i] == 0 ? zeros + 1 : 0;
				rbsp[n++] = b[i];
			}
			int profile = u(8);
			u(16); // constraint flags, level
			ue(); // seq_parameter_set_id
			if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
					|| profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138
					|| profile == 139 || profile == 134 || profile == 135) {
				int chroma = ue();
				if (chroma == 3) u(1);
				ue();
				ue();
				u(1);
				if (u(1) == 1) { // seq_scaling_matrix_present_flag
					for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
						if (u(1) == 1) {
							int last = 8, next = 8;
							for (int j = 0; j < (i < 6 ? 16 : 64) && next != 0; j++) {
								next = (last + se() + 256) % 256;
								last = next == 0 ? last : next;
							}
						}
					}
				}
			}
			ue(); // log2_max_frame_num_minus4
			int pocType = ue();
			if (pocType == 0) {
				ue();
			} else if (pocType == 1) {
				u(1);
				se();
				se();
				for (int i = ue(); i > 0; i--) se();
			}
			ue(); // max_num_ref_frames
			u(1);
			pic_width_in_mbs_minus1 = ue();
			pic_height_in_map_units_minus1 = ue();
			frame_mbs_only_flag = u(1) == 1;
			if (!frame_mbs_only_flag) u(1);
			u(1);
			if (u(1) == 1) { // frame_cropping_flag
				ue();
				ue();
				frame_crop_top_offset = ue();
				frame_crop_bottom_offset = ue();
			}
		}

		private int u(int n) {
			int v = 0;
			for (int i = 0; i < n; i++, bit++)
				v = (v << 1) | ((rbsp[bit >> 3] >> (7 - (bit & 7))) & 1);
			return v;
		}

		private int ue() {
			int zeros = 0;
			while (u(1) == 0) zeros++;
			return (1 << zeros) - 1 + u(zeros);
		}

		private int se() {
			int v = ue();
			return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
		}
	}
}
