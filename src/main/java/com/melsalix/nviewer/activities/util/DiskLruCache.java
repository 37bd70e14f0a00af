package com.melsalix.nviewer.activities.util;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The thumbnail directory of DiskLruImageCache seen entry by entry. Entries are the files that
 * DiskLruImageCache.putBitmap writes there through Volley's DiskBasedCache, one file per key, named
 * as DiskBasedCache names them.
 */
public class DiskLruCache {

    private final File directory;
    private final DiskBasedCache entries;

    public DiskLruCache(File directory) {
        this.directory = directory;
        this.entries = new DiskBasedCache(directory);
    }

    /**
     * The entry stored under key, open for reading, or null when there is none. The caller closes
     * it.
     */
    public Snapshot get(String key) throws IOException {
        File file = entries.getFileForKey(key);
        return file.exists() ? new Snapshot(new FileInputStream(file)) : null;
    }

    /**
     * Removes the directory and every entry in it.
     */
    public void delete() throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    throw new IOException("failed to delete " + file);
                }
            }
        }
        if (directory.exists() && !directory.delete()) {
            throw new IOException("failed to delete " + directory);
        }
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * One entry's stored value, open for reading until closed.
     */
    public static class Snapshot implements Closeable {
        private final InputStream in;

        private Snapshot(InputStream in) {
            this.in = in;
        }

        @Override
        public void close() {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes one entry's value; index is the value's slot (0 when an entry holds one value).
     */
    public interface Editor {
        OutputStream newOutputStream(int index) throws IOException;
    }
}
