/*
 * Handles the delete button of the connection list: with no server checked it just leaves delete
 * mode, otherwise it asks for confirmation before removing the checked servers.
 */
package com.melsalix.nviewer.activities.connection_list

import android.app.AlertDialog
import android.view.View

import com.melsalix.nviewer.R

class DeleteServerClickListener(
    val fragment: ConnectionListFragment
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // none is also true for an empty list, so an empty server list only toggles the mode.
        if (fragment.serverList.none { it.isCheckedForDelete }) {
            fragment.toggleDeleteMode()
        } else {
            val confirm = AlertDialog.Builder(fragment.activity)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.confirm_conn_delete)
                .setPositiveButton(fragment.getString(R.string.ok)) { dialog, _ ->
                    fragment.deleteServers(
                        fragment.serverList,
                        fragment.serverList.filter { it.isCheckedForDelete }
                    )
                    // After deletion the list is resynced from ITX, and both add-device guides get
                    // the new adapter count, or 0 when there is no adapter.
                    fragment.syncWithItxObjectAndNotifyToAdapter()
                    fragment.updateGuideAddDeviceBalloon(fragment.serverAdapter?.count ?: 0)
                    fragment.updateGuideAddDeviceText(fragment.serverAdapter?.count ?: 0)
                }.setNegativeButton("CANCEL") { dialog, _ ->
                    fragment.serverList.forEach { it.isCheckedForDelete = false; }
                    fragment.toggleDeleteMode()
                }.create()
            confirm.show()
        }
    }
}
