package com.melsalix.stream;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.util.icodecHeader.ITXCodecHeader;

/**
 * Paces the frames the drawer shows by their codec header timestamps, one instance for the app.
 * The drawer shows a frame when the delay is between 0 and 3000 ms and restarts the sync above
 * 5000 ms. The clear flags mark a stream change: the RTSP task empties the decoder queues of
 * frames of the old stream when the reply to the next PLAY arrives.
 */
public class SyncManager {
	private static final SyncManager instance = new SyncManager();

	private boolean isFirstFrame = true;
	private boolean inputQueueclearFlag;
	private boolean outputQueueclearFlag;
	private long lastFrameTimeStamp;

	public static SyncManager getSyncManager() {
		return instance;
	}

	public synchronized void setIsFirstFrame(boolean isFirstFrame) {
		this.isFirstFrame = isFirstFrame;
	}

	public synchronized void setInputQueueclearFlag(boolean flag) {
		inputQueueclearFlag = flag;
	}

	public synchronized void setOutputQueueclearFlag(boolean flag) {
		outputQueueclearFlag = flag;
	}

	/** Returns the input clear flag and resets it. */
	synchronized boolean takeInputQueueclearFlag() {
		boolean flag = inputQueueclearFlag;
		inputQueueclearFlag = false;
		return flag;
	}

	/** Returns the output clear flag and resets it. */
	synchronized boolean takeOutputQueueclearFlag() {
		boolean flag = outputQueueclearFlag;
		outputQueueclearFlag = false;
		return flag;
	}

	/** Time of the last frame passed to getDelayTime, in ms since the epoch. */
	public synchronized long getLastFrameTimeStamp() {
		return lastFrameTimeStamp;
	}

	/**
	 * Milliseconds to wait before showing this frame: the time between the last frame and this
	 * one in stream order (backward in playback when ITX.direction is false), divided by the
	 * playback speed. The first frame after a resync shows at once (1 ms). Frames of several
	 * channels arrive interleaved, so one not later than the last shows at once too; with one
	 * view and all frames the gap is kept as it is, otherwise at most 1 s is waited.
	 */
	public synchronized int getDelayTime(ITXCodecHeader header, int viewCnt, boolean iframeOnly) {
		long ts = header.getTimeStamp() * 1000L + (header.getSubSec() & 0xFF) * 5L;
		long gap = ts - lastFrameTimeStamp;
		if (ITX.play_mode == 2 && !ITX.direction)
			gap = -gap;
		if (isFirstFrame) {
			isFirstFrame = false;
			gap = 1;
		}
		if (gap > 5000)
			return (int) Math.min(gap, Integer.MAX_VALUE);
		lastFrameTimeStamp = ts;
		if (ITX.play_mode == 2 && ITX.speed > 1)
			gap /= ITX.speed;
		if (viewCnt > 1 || iframeOnly)
			gap = Math.min(gap, 1000);
		return (int) Math.max(gap, 1);
	}
}
