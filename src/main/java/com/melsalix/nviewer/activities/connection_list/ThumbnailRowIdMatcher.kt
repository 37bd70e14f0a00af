package com.melsalix.nviewer.activities.connection_list

/**
 * Filtering function used in [ConnectionListFragment.fetchDeviceThumbnail].
 * It find [ServerInfo] Object in [ConnectionListFragment.serverList] that rowID in database
 * is matched.
 */
class ThumbnailRowIdMatcher(private val rowID: Long): (ServerInfo) -> Boolean
{
    /**
     * Find [ServerInfo] Object which rowID is same to rowID field
     */
    override fun invoke(server: ServerInfo): Boolean {
        // Compares only the database rowID, so any entry holding that rowID matches, copy or not.
        return (server.rowID == rowID)
    }
}
