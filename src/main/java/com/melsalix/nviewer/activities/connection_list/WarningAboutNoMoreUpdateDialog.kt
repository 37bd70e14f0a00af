/*
 * Shows a dialog-styled screen that tells the user about a replacement app and offers to back up
 * the saved server list. The backup button appears only when the launching intent carries a
 * nonzero "serverListSize". If storage permission is already granted, or the device is below
 * Android 6.0, a click shares the list as JSON bytes through a chooser. If permission is missing,
 * a CheckPermissionDialog is shown instead, and its proceed action requests the permission. When
 * that request is granted, onRequestPermissionsResult opens the system create-document picker.
 * onActivityResult then writes the JSON into the file the user chose.
 */
package com.melsalix.nviewer.activities.connection_list

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.util.CheckPermissionDialog
import com.melsalix.nviewer.connection.DBAdapter

import java.io.BufferedWriter
import java.io.OutputStreamWriter

class WarningAboutNoMoreUpdateDialog : Activity() {

    companion object {
        private const val CUSTOM_MIME_NVIEWER_DB = "application/nvdb"
        private const val SERVER_LIST_FILE_NAME = "serverList.nvdb"
        /**
         * Request code for the create-document picker; onActivityResult matches on it.
         */
        private const val WRITE_REQUEST_CODE = 43
        private const val READ_EXTERNAL_STORAGE = 1001
        /**
         * Used both as the CheckPermissionDialog code and as the permission request code checked
         * in onRequestPermissionsResult.
         */
        private const val WRITE_EXTERNAL_STORAGE = 1002
    }

    private fun showShortToastMessage(msg: String) {
        Toast.makeText(
            this,
            msg,
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun getWriteExternalStorageCheckPermissionDialog(): CheckPermissionDialog {
        return CheckPermissionDialog(
            this,
            WRITE_EXTERNAL_STORAGE,
            getString(R.string.storage_permission_title),
            getString(R.string.storage_permission_msg),
            object : CheckPermissionDialog.TryCheckPermission {
                override fun proceed() {
                    // The result comes back to onRequestPermissionsResult under
                    // WRITE_EXTERNAL_STORAGE, which continues with the create-document flow.
                    ActivityCompat.requestPermissions(
                        this@WarningAboutNoMoreUpdateDialog,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        WRITE_EXTERNAL_STORAGE
                    )
                }

                override fun back() {}
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val layoutParams = WindowManager.LayoutParams()
        // A fresh LayoutParams replaces the window attributes, so FLAG_DIM_BEHIND with 0.8 dims
        // the screen behind this dialog-like activity.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        layoutParams.dimAmount = 0.8f
        window.attributes = layoutParams
        setContentView(R.layout.warning_about_no_more_update_dialog)

        findViewById<Button>(R.id.open_market_for_update_button).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.nviewer.p2p_viewer")
                )
            )
        }

        findViewById<Button>(R.id.backup_server_list_for_update_button).apply {

            // A missing extra defaults to 0, which hides the button, as an empty list does.
            visibility = if (intent.getIntExtra(
                    "serverListSize",
                    0
                ) != 0
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }

            setOnClickListener {
                // Runtime permission checks apply only from API 23, since LOLLIPOP_MR1 is 22.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    //Permission check
                    //Android 6.0 higher
                    if (ContextCompat.checkSelfPermission(
                            this@WarningAboutNoMoreUpdateDialog,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        getWriteExternalStorageCheckPermissionDialog().show()
                        return@setOnClickListener
                    }
                }

                // Inside apply, this is the activity, which starts the chooser.
                this@WarningAboutNoMoreUpdateDialog.apply {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(
                        "serverList",
                        DBAdapter.fetchServerListToJsonString(this@WarningAboutNoMoreUpdateDialog)
                            .toByteArray()
                    )
                    sendIntent.type = CUSTOM_MIME_NVIEWER_DB
                    startActivity(Intent.createChooser(sendIntent, "Select an app to copy the server list."))
                }
            }
        }

        findViewById<Button>(R.id.warning_about_no_more_update_ok_button).setOnClickListener {
            finish()
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked, because each request here asks for a single
        // permission. A denial or an empty (cancelled) result shows the toast whatever the request
        // code.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                WRITE_EXTERNAL_STORAGE -> {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = CUSTOM_MIME_NVIEWER_DB
                        putExtra(Intent.EXTRA_TITLE, SERVER_LIST_FILE_NAME)
                    }
                    startActivityForResult(intent, WRITE_REQUEST_CODE)
                }
                else -> {
                    //nop
                }
            }
        } else {
            //권한 획득 실패 시
            showShortToastMessage("Permission error")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker gives a result other than RESULT_OK, so nothing is written.
        if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data?.data?.also {
                try {
                    // A null stream fails the !! check. The exception is caught below and reported
                    // as an export failure.
                    val outputStream = contentResolver.openOutputStream(it)!!
                    val writer = BufferedWriter(OutputStreamWriter(outputStream))
                    // use closes the writer, and with it the output stream, even if the write
                    // throws.
                    writer.use {
                        it.write(DBAdapter.fetchServerListToJsonString(this))
                        it.flush()
                    }
                } catch (e: Exception) {
                    showShortToastMessage("Failed to export database.")
                }
            }
        }
    }
}
