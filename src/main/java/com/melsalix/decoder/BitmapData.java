package com.melsalix.decoder;

import android.graphics.Bitmap;

import com.melsalix.util.icodecHeader.ITXCodecHeader;

/**
 * A decoded picture of one channel with the headers of the frame it came from. toDraw is false
 * when the frame gave no picture (headers only).
 */
public class BitmapData {
	private final Bitmap bitmap;
	private ITXCodecHeader itxHeader;
	private byte[] rtpHeader;
	private boolean toDraw;
	private boolean isFishEye;

	/**
	 * @param bitsPerPixel 32 gives ARGB_8888, anything else RGB_565
	 */
	public BitmapData(int width, int height, int bitsPerPixel) {
		bitmap = Bitmap.createBitmap(width, height, bitsPerPixel == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public ITXCodecHeader getItxHeader() {
		return itxHeader;
	}

	public void setItxHeader(ITXCodecHeader itxHeader) {
		this.itxHeader = itxHeader;
	}

	public void setRtpHeader(byte[] rtpHeader) {
		this.rtpHeader = rtpHeader;
	}

	public boolean isToDraw() {
		return toDraw;
	}

	public void setToDraw(boolean toDraw) {
		this.toDraw = toDraw;
	}

	/** True for a picture dewarped by the codec; the stand-in codec dewarps nothing. */
	public boolean getIsFishEye() {
		return isFishEye;
	}
}
