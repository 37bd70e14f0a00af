/*
 * Shows a context popup for a long-pressed server row and sends the chosen item to the fragment:
 * connect, toggle auto connect, edit or delete. The row's rowID is stored in fragment.selectedId
 * before any item is chosen, and every action passes the row position or idx to the fragment.
 */
package com.melsalix.nviewer.activities.connection_list

import android.view.View
import android.widget.AdapterView
import android.widget.PopupMenu

import com.melsalix.nviewer.R

class ServerItemLongClickListener(
    val fragment: ConnectionListFragment
) : AdapterView.OnItemLongClickListener {

    override fun onItemLongClick(parent: AdapterView<*>?, v: View?, position: Int, id: Long): Boolean {
        val popup = PopupMenu(fragment.activity, v)
        popup.inflate(R.menu.connection_list_ctx)

        fragment.selectedId = fragment.serverList[position].rowID

        val menu = popup.menu

        // The item at index 1 of connection_list_ctx gets a title that reflects the row's current
        // state; autoConnect true shows "Unset auto connect", false shows "Set auto connect".
        val item = menu.getItem(1)
        item.title = if (fragment.serverList[position].autoConnect) "Unset auto connect" else "Set auto connect"

        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.item_connect -> {
                    // Try login and open liveview
                    fragment.tryLoginOpenLive(position)
                }

                R.id.item_auto_connect -> {
                    fragment.setAutoConnect(position)
                }

                R.id.item_edit -> {
                    // Open edit activity
                    if (fragment.serverList[position].sequrinet) {
                        fragment.tryOpenSequrinetEditActivity(fragment.serverList[position].idx)
                    } else {
                        fragment.tryOpenLocalEditActivity()
                    }
                }

                R.id.item_delete -> {
                    // Delete server
                    fragment.deleteServer(fragment.serverList, fragment.serverList[position])
                }

                else -> {
                    popup.setOnDismissListener(NoOpDismissListener)
                }
            }
            // Returning true marks every click, unknown ids included, as handled.
            true
        }
        popup.show()
        // Returning true consumes the long press, so no regular item click follows it.
        return true
    }
}
