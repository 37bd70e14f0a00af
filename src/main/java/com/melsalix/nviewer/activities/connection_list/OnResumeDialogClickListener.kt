/*
 * Dialog click listener singleton whose onClick ignores every button pressed.
 */
package com.melsalix.nviewer.activities.connection_list

import android.content.DialogInterface

object OnResumeDialogClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
