package com.melsalix.nviewer.activities.connection_list

/**
 * Filtering function used in [ConnectionListFragment.deleteServer].
 * It find [ServerInfo] Object in [ConnectionListFragment.serverList] that rowID in database
 * is matched.
 */
class ServerRowIdMatcher(private val info: ServerInfo): (ServerInfo) -> Boolean
{
    /**
     * Find [ServerInfo] Object which rowID is same to info object's rowId
     */
    override fun invoke(server: ServerInfo): Boolean {
        // Matches by database rowID, not by object identity, so a copy of the entry also matches.
        return (server.rowID == info.rowID)
    }
}
