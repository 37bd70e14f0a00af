package com.melsalix.videoview;

/**
 * Frames per second of one channel over the last second.
 */
public class FpsTracker {
	private long windowStart = System.currentTimeMillis();
	private int count;
	private double fps;

	/** Counts one frame shown now. */
	public synchronized void touchFps() {
		count++;
		long now = System.currentTimeMillis();
		if (now - windowStart >= 1000) {
			fps = count * 1000.0 / (now - windowStart);
			count = 0;
			windowStart = now;
		}
	}

	public synchronized double getFps() {
		return fps;
	}
}
