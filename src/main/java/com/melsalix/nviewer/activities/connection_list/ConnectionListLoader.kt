/*
 * Builds the server list for the connection list from the global ITX.serverList, attaching to each
 * entry a thumbnail read from a JPEG disk cache kept in the thumbnails subdirectory.
 */
package com.melsalix.nviewer.activities.connection_list

import android.content.Context
import android.graphics.Bitmap

import com.dorvero.bigbrother.common.ITX
import com.melsalix.nviewer.activities.util.DiskLruImageCache

class ConnectionListLoader {

    companion object {
        private const val DISK_CACHE_SUBDIRECTORY = "thumbnails"
        /**
         * 1024 * 1024 * 10 = 10,485,760 bytes, which is 10 MiB.
         */
        private const val DISK_CACHE_SIZE = 1024 * 1024 * 10

        fun getSequrinetServerListFromMemory(context: Context): ArrayList<ServerInfo> {
            val diskLruImageCache = DiskLruImageCache.getDiskLruImageCache(
                context,
                DISK_CACHE_SUBDIRECTORY,
                DISK_CACHE_SIZE,
                Bitmap.CompressFormat.JPEG,
                70
            )

            val serverInfoList = ArrayList<ServerInfo>()
            ITX.serverList.forEach {
                // Cache keys are "s" plus idx, so idx 3 reads "s3"; the entries added are the same
                // ServerInfo objects held in ITX.serverList, so they get previewImage set too.
                it.previewImage = diskLruImageCache.getBitmap("s${it.idx}")
                serverInfoList.add(it)
            }
            return  serverInfoList
        }
    }
}
