/*
 * Shows a no-title dialog with two buttons. One stores a preference flag from the checkbox and
 * closes the dialog; the other opens SequrinetLoginActivity and closes it.
 */
package com.melsalix.nviewer.activities.sequrinet

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.CheckBox

import com.melsalix.nviewer.R

class UsingSequrinetManualDialog(context: Context): Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.using_sequrinet_manual_dialog)


        findViewById<Button>(R.id.btn_sequricover).setOnClickListener {
            val sharedPref = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE)
            val chkSequriStartWindow = findViewById<CheckBox>(R.id.chk_sequrinetcover)
            with(sharedPref.edit()) {
                // The flag is stored inverted: a checked box saves false under "showSequriCover",
                // and an unchecked box saves true.
                putBoolean("showSequriCover", !chkSequriStartWindow.isChecked)
                apply()
            }
            dismiss()
        }
        findViewById<Button>(R.id.btn_sequricover_tologin).setOnClickListener {
            // The login activity is started from the dialog's context, and the dialog is dismissed
            // right after.
            val intent = Intent(context, SequrinetLoginActivity::class.java)
            context.startActivity(intent)
            dismiss()
        }
    }
}
