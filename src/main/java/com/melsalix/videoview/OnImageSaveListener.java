package com.melsalix.videoview;

/**
 * Told when a snapshot has been written: the saved file's path, or null on failure.
 */
public interface OnImageSaveListener {
	void onImageSaveProc(boolean success, Object savedPath);
}
