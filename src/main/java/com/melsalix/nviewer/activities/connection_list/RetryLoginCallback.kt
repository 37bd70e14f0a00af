package com.melsalix.nviewer.activities.connection_list

import com.melsalix.nviewer.activities.util.LoginModule
import com.melsalix.nviewer.connection.Connection
import com.melsalix.nviewer.view.LoginFailConfirmDialog

/**
 * Callback on attempting retry login for login fail case handled in [ConnectionListFragment]'s message handler.
 * It is called when user click retry button on ([LoginFailConfirmDialog]).
 */
internal class RetryLoginCallback(private val fragment: ConnectionListFragment,
                        private val connection: Connection,
                        private val errorMessage: String): LoginFailConfirmDialog.RetryLogin
{
    /**
     * Do [LoginModule] login if user id and password exist, otherwise show the error message.
     */
    override fun retryLogin()
    {
        // A retry needs both stored credentials; a null or empty id or password shows the original
        // error instead of connecting.
        if(connection.userId.isNullOrEmpty() || connection.userPw.isNullOrEmpty())
        {
            fragment.showShortToastMessage(errorMessage)
        }
        else
        {
            LoginModule.getInstance().doConnect(connection)
        }
    }

    // Left empty, so a failed retry triggers nothing further from this callback.
    override fun failLogin()
    {
    }
}
