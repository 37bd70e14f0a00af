package com.melsalix.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melsalix.decoder.BitmapData;
import com.melsalix.nviewer.activities.util.DiskLruImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes snapshots of a channel's last picture: as JPEG files in the smartview folder of external
 * storage (where recordings go too), and as the connection's thumbnail in the image cache.
 */
public class ImageSave {
	private static final ImageSave instance = new ImageSave();

	public static ImageSave getInstance() {
		return instance;
	}

	/**
	 * Copies the picture now and writes it on another thread, e.g. smartview/20240101_120000_ch1.jpg;
	 * the listener is told on the main thread with the file path, or null on failure.
	 */
	public void save(Context context, BitmapData bmdata, int nCh, final OnImageSaveListener listener) {
		final Bitmap copy = bmdata.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		File dir = new File(Environment.getExternalStorageDirectory(), "smartview");
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + "_ch" + (nCh + 1) + ".jpg";
		final File file = new File(dir, name);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					ok = copy != null && copy.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} catch (Exception e) {
					Log.e("ImageSave", "save " + file, e);
				}
				final boolean success = ok;
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageSaveProc(success, success ? file.getAbsolutePath() : null);
					}
				});
			}
		}, "ImageSave").start();
	}

	/**
	 * Stores a 320 px wide copy of the picture as the thumbnail under the given cache key.
	 */
	public void saveForPreview(Context context, BitmapData bmdata, int nCh, String path) {
		Bitmap bitmap = bmdata.getBitmap();
		int height = Math.max(1, bitmap.getHeight() * 320 / Math.max(1, bitmap.getWidth()));
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 320, height, true);
		DiskLruImageCache.getDiskLruImageCache(context, "", 0, Bitmap.CompressFormat.JPEG, 70).putBitmap(path, thumb);
	}
}
