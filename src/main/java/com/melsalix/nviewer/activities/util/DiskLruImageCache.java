/*
 * Acts as Volley's ImageLoader image cache, storing bitmaps on disk in a directory under the app's
 * cache dir or under a given path. putBitmap compresses each bitmap to JPEG at quality 70 and
 * stores the bytes in a DiskBasedCache entry that lives five hours. getBitmap decodes those bytes
 * back unless the five hours have passed. A DiskLruCache opened on the same directory answers
 * containsKey, clearCache and getCacheFolder. getDiskLruImageCache keeps one shared instance.
 */
package com.melsalix.nviewer.activities.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class DiskLruImageCache implements ImageLoader.ImageCache {
	
	private DiskLruCache mDiskCache;
	/**
	 * The shared instance created by the first getDiskLruImageCache call.
	 */
	private static DiskLruImageCache	mDiskLruImageCache;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 70;
	private static int IO_BUFFER_SIZE = 8 * 1024;
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;
	DiskBasedCache		mDiskBasedCache;
	
	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
		
		File diskCacheDir = getDiskCacheDir(context, uniqueName);
		mDiskBasedCache = new DiskBasedCache(diskCacheDir);
		mDiskCache = new DiskLruCache(diskCacheDir);
		// initialize() scans the directory so entries written in earlier runs can be read back.
		mDiskBasedCache.initialize();
	}
	
	public DiskLruImageCache(String uniqueName, String uniqueName2, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
		
		File diskCacheDir = getDiskCacheDir(uniqueName, uniqueName2);
		mDiskBasedCache = new DiskBasedCache(diskCacheDir);
		mDiskCache = new DiskLruCache(diskCacheDir);
		mDiskBasedCache.initialize();
	}
	
	public static DiskLruImageCache getDiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
		
		// Only the first call's arguments take effect; later calls return that instance whatever
		// they pass.
		if( mDiskLruImageCache == null ) {
			mDiskLruImageCache = new DiskLruImageCache(context, uniqueName, diskCacheSize, compressFormat, quality);
		}
		return mDiskLruImageCache;
	}
	
	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
		
		OutputStream out = null;
		try {
			// Writes the compressed bitmap to the editor's value 0 through an 8 KB buffer that is
			// closed even if compress throws. The return value is compress's success flag.
			out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if( out != null ) {
				out.close();
			}
		}
	}
	
	private File getDiskCacheDir(Context context, String uniqueName) {
		
		final String cachePath = context.getCacheDir().getPath();
		return new File(cachePath + File.separator + uniqueName);
	}
	
	private File getDiskCacheDir(String cachePath, String uniqueName) {
		
		return new File(cachePath + File.separator + uniqueName);
	}

	@Override
	public void putBitmap(String key, Bitmap data) {
		
		Cache.Entry cacheEntry = new Cache.Entry();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		data.compress(mCompressFormat, mCompressQuality, baos);
		cacheEntry.data = baos.toByteArray();
		// 5 × 60 × 60 × 1000 = 18,000,000 ms, so an entry is served for five hours after it is
		// put.
		cacheEntry.ttl = 5 * 60 * 60 * 1000L;
		cacheEntry.serverDate =  System.currentTimeMillis();
		mDiskBasedCache.put(key, cacheEntry);
	}

	@Override
	public Bitmap getBitmap(String key) {

		Cache.Entry cacheEntry = mDiskBasedCache.get(key);

		// Age is measured from serverDate, the put time. An entry put at t is still returned at t
		// + 18,000,000 ms but is null one millisecond later. Expired entries stay on disk and are
		// only ignored.
		if (cacheEntry != null && ((System.currentTimeMillis() - cacheEntry.serverDate ) > cacheEntry.ttl)) {
			cacheEntry = null;
		}

		return cacheEntry != null ? BitmapFactory.decodeByteArray(
				cacheEntry.data, 0, cacheEntry.data.length) : null;
	}
	
	public boolean containsKey(String key) {
		
		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
		try {
			// Checks the DiskLruCache, not the DiskBasedCache that putBitmap and getBitmap use. An
			// IOException counts as not contained, and the snapshot is closed either way.
			snapshot = mDiskCache.get(key);
			contained = snapshot != null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if( snapshot != null ) {
				snapshot.close();
			}
		}
		
		return contained;
	}
	
	public void clearCache() {
		
		try {
			mDiskCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public File getCacheFolder() {
		
		return mDiskCache.getDirectory();
	}

}
