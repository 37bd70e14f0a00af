package com.melsalix.nviewer.activities.connection_list

import com.melsalix.nviewer.activities.util.SequrinetLoginModule

/**
 * Callback on attempting login sequrinet server for delete server data in [ConnectionListFragment.deleteSequrinetServer].
 */
internal class DeleteSequrinetServerLoginCallback(private val callback: DeleteSequrinetServerCallback): SequrinetLoginModule.AfterLogin
{
    /**
     * If success, retry deleting the server kept in [callback].
     */
    override fun funcAfterLogin()
    {
        // Login succeeded, so the same serverIndex is passed back to the fragment to delete again.
        callback.fragment.deleteSequrinetServer(callback.serverIndex)
    }

    /**
     * If fail, show alert dialog of login fail.
     */
    override fun failToLogin()
        {
            callback.fragment.showLoginFailAlertDialog()
            // Login failed, so the list is rebuilt from the local database and redrawn without
            // deleting anything.
            callback.fragment.regenerateServerListWithDatabase(callback.fragment.serverList)
            callback.fragment.serverAdapter?.notifyDataSetChanged()
        }
}
