/*
 * Popup menu dismiss listener singleton that does nothing on dismiss.
 */
package com.melsalix.nviewer.activities.connection_list

import android.widget.PopupMenu

object NoOpDismissListener : PopupMenu.OnDismissListener {
    override fun onDismiss(menu: PopupMenu?) {
    }
}
