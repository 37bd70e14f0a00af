package com.melsalix.android;

/**
 * Told by the decoder after each frame: what 1 with the decode rate (frames per second, a Double)
 * in obj.
 */
public interface PlayerListener {
	void playerCallback(int what, int arg1, int arg2, Object obj);
}
