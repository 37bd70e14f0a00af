/*
 * Turns messages posted for the connection list fragment into fragment calls, chosen by msg.what:
 * toast text or a device-info update, a follow-up step after a successful login, and a retry
 * dialog after a failed one. It keeps no state of its own; each branch reads msg.obj and casts it
 * to the type that code implies, so a sender must post the matching object.
 */
package com.melsalix.nviewer.activities.connection_list

import android.os.Handler
import android.os.Message

import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.util.LoginModule
import com.melsalix.nviewer.connection.Connection
import com.melsalix.nviewer.view.LoginFailConfirmDialog

class ConnectionListHandler(
        private val fragment: ConnectionListFragment
) : Handler() {

    /**
     * Messages with any other what value fall through and are ignored.
     */
    override fun handleMessage(msg: Message) {
        when(msg.what) {
            // msg.obj is one object: text is shown, a Connection is sent for update as in 109.
            ConnectionListFragment.SHOW_TOAST -> {
                (msg.obj as? String)?.let { errorMsg -> fragment.showShortToastMessage(errorMsg) }
                (msg.obj as? Connection)?.let { connection -> fragment.requestUpdateDeviceInformationToSequrinetServer(connection) }
            }

            ConnectionListFragment.MODIFY_DB_BY_P2P_GET_SYSTEM_INFO -> {
                // The hard cast throws ClassCastException if obj is not a Connection.
                fragment.requestUpdateDeviceInformationToSequrinetServer(msg.obj as Connection)
            }

            LoginModule.CONNECT_SUCCESS -> {
                val connection = Connection(msg.obj as Connection)

                // Device type 4 opens the live view directly
                if (connection.deviceType.toInt() != 4) {
                    fragment.requestInfoJsForRecorder(connection)
                } else {
                    fragment.startLiveViewActivity(connection)
                }
            }

            LoginModule.CONNECT_FAIL -> {
                // Each string here falls back to built-in English text when the fragment has no
                // activity.
                val failToConnectMsg = fragment.activity?.getString(R.string.failtoconnect) ?: "Fail to Connect.\nCheck the connecting information."
                val connection = msg.obj as Connection
                // autoLogin is set to 1 on the posted connection itself, before the retry callback
                // receives that same object.
                connection.autoLogin = 1

                LoginFailConfirmDialog(
                    fragment.activity,
                    fragment.activity?.getString(R.string.failtologintitle) ?: "Connection failed",
                    fragment.activity?.getString(R.string.failtologinmsg) ?: "Touch the OK button to retry.",
                    connection.userId,
                    connection.userPw,
                    RetryLoginCallback(fragment, connection, failToConnectMsg)
                ).show()
            }
        }
    }
}
