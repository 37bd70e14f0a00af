package com.melsalix.nviewer.activities.connection_list

import com.melsalix.nviewer.activities.util.SequrinetLoginModule

/**
 * Callback on attempting login sequrinet server for fetching server data in [ConnectionListFragment.fetchServerListFromSequrinetServer].
 */
internal class FetchServerListLoginCallback(val callback: FetchServerListCallback): SequrinetLoginModule.AfterLogin
{
    /**
     * Do [ConnectionListFragment.fetchServerListFromSequrinetServer] after success login.
     */
    override fun funcAfterLogin()
    {
        // Re-runs the whole fetch after a successful login, so the list is refreshed with the new
        // session.
        callback.fragment.fetchServerListFromSequrinetServer()
    }

    /**
     * After fail login, show alert dialog that belongs to login fail case.
     */
    override fun failToLogin()
        {
            callback.fragment.showLoginFailAlertDialog()
            // Login failed, so fall back to the locally stored servers and redraw.
            callback.fragment.regenerateServerListWithDatabase(callback.fragment.serverList)
            callback.fragment.serverAdapter?.notifyDataSetChanged()
        }
}
