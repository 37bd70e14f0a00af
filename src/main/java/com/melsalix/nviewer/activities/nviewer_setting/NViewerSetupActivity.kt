/*
 * Settings screen that stores an HD on/off preference and moves the server list between the local
 * database and a file the user picks. Import and export run the same chain: on API 23 and later a
 * storage permission is checked and, if it is missing, asked for through CheckPermissionDialog and
 * requestPermissions; then a confirm dialog opens a system document picker, whose result comes
 * back in onActivityResult and goes to readFileFromUri or writeFileToUri. Permission request codes
 * (1001, 1002) are matched in onRequestPermissionsResult, and picker codes (42, 43) in
 * onActivityResult. Import can also start at creation when the launching intent carries
 * startFeature set to import. The isPaused flag, kept by onPause and onResume, stops
 * importServerList from opening dialogs while the screen is paused.
 */
package com.melsalix.nviewer.activities.nviewer_setting

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ToggleButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.dorvero.bigbrother.common.ITX
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.ActivityEx
import com.melsalix.nviewer.activities.nviewer_setting.dto.DeviceInformation
import com.melsalix.nviewer.activities.util.CheckPermissionDialog
import com.melsalix.nviewer.connection.DBAdapter
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import org.json.JSONArray
import org.json.JSONException

class NViewerSetupActivity : ActivityEx() {

    companion object {
        private const val READ_EXTERNAL_STORAGE = 1001 // to request user permission
        private const val WRITE_EXTERNAL_STORAGE = 1002

        private const val SERVER_LIST_PATH = "/nViewer"
        /**
         * Offered as the default name in the create-document picker that exportDbFile opens.
         */
        private const val SERVER_LIST_FILE_NAME = "serverList.nvdb"

        private const val READ_REQUEST_CODE = 42 // to launch intent
        /**
         * Request code for ACTION_CREATE_DOCUMENT; onActivityResult sends a Uri returned under
         * this code to writeFileToUri.
         */
        private const val WRITE_REQUEST_CODE = 43

        /**
         * Both pickers use this MIME type: performDbFileSearch filters on it, and exportDbFile
         * gives it to the document it creates.
         */
        private const val CUSTOM_MIME_NVIEWER_DB = "application/nvdb"
    }

    /**
     * Mode 0 is MODE_PRIVATE. The only key read here is HD; if it was never written, the default
     * comes back, so onCreate passes NOTHD and the toggle starts unchecked.
     */
    private fun getFromSharedPreferences(key: String, defaultValue: String): String? {
        val prefs = getSharedPreferences("PrefName", 0)
        return prefs.getString(key, defaultValue)
    }

    /**
     * apply() returns at once and writes to disk in the background, while later reads in this
     * process see the value immediately. Under HD only the literal strings HD or NOTHD are stored.
     */
    private fun applyToSharedPreferences(key: String, value: String) {
        val prefs = getSharedPreferences("PrefName", 0)
        val edit = prefs.edit()
        edit.putString(key, value)
        edit.apply()
    }


    private var readAlert: AlertDialog? = null

    /**
     * False until the first onPause, so an import started from onCreate is not blocked.
     */
    private var isPaused = false

    /**
     * Only the fully mounted state counts; MEDIA_MOUNTED_READ_ONLY, removed or unmounted storage
     * all give false.
     */
    private fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    /**
     * A fresh dialog is built on every call. It is not cancelable, so only its buttons close it;
     * if storage is not writable when the user confirms, the positive button just closes the
     * dialog and nothing else happens.
     */
    private fun getConfirmDialogForWriteServerList(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(getString(R.string.save_server_list))
            .setCancelable(false)
            .setTitle("Export")
            .setPositiveButton(getString(R.string.confirm)){ _, _ ->
                if (isExternalStorageWritable()) {
                    exportDbFile()
                }
            }
            .setNegativeButton(getString(R.string.Cancel)){ _, _ -> }
            .create()
    }

    /**
     * The caller shows the returned dialog. proceed() asks the system for the write permission
     * under request code 1002, whose answer arrives in onRequestPermissionsResult; back() is
     * empty, so declining here leaves the export idle.
     */
    private fun getWriteExternalStorageCheckPermissionDialog(): CheckPermissionDialog {
        return CheckPermissionDialog(this, WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission_title),
            getString(R.string.storage_permission_msg), object : CheckPermissionDialog.TryCheckPermission{
                override fun proceed() {
                    ActivityCompat.requestPermissions(this@NViewerSetupActivity,
                        arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE)
                }

                override fun back() {

                }
            })
    }

    /**
     * CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream. Nothing is
     * written yet: the chosen Uri comes back to onActivityResult under WRITE_REQUEST_CODE.
     */
    private fun exportDbFile(){
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = CUSTOM_MIME_NVIEWER_DB
        intent.putExtra(Intent.EXTRA_TITLE, SERVER_LIST_FILE_NAME) // Set the default file name
        startActivityForResult(intent, WRITE_REQUEST_CODE)
    }

    /**
     * Same pattern as exportDbFile, except that the picker selects an existing document and the
     * Uri returns under READ_REQUEST_CODE.
     */
    private fun performDbFileSearch() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = CUSTOM_MIME_NVIEWER_DB
        }
        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    private fun getBasePath(): String {
        val basePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            externalMediaDirs.toString()
        } else {
            val root = Environment.getExternalStorageDirectory()
            root.path
        }
        return basePath
    }


    private fun importDbFileLegacyVersion() {
        try {
            val basePath = getBasePath() + SERVER_LIST_PATH
            val savePath = "$basePath$SERVER_LIST_FILE_NAME"
            val baseFile = File(basePath)
            if (!baseFile.exists()) {
                baseFile.mkdir()
            }
            val file = File(savePath)

            val fis = FileInputStream(savePath)
            val data = ByteArray(file.length().toInt())
            fis.read(data)
            fis.close()

            val str = String(data, charset("UTF-8"))
            val serverListJson = JSONArray(str)
            val db = DBAdapter(this)
            db.open()
            db.deleteAllLocalConnection()
            val arrSize = serverListJson.length()
            for (i in 0 until arrSize) {
                val name = serverListJson.getJSONObject(i).getString("servername")
                val url = serverListJson.getJSONObject(i).getString("url")
                val httpPort = serverListJson.getJSONObject(i).getInt("httpport")
                val rtspPort = serverListJson.getJSONObject(i).getInt("rtspport")
                val id = serverListJson.getJSONObject(i).getString("user")
                val pw = serverListJson.getJSONObject(i).getString("pw")
                val autoLogin = serverListJson.getJSONObject(i).getInt("autoLogin")
                db.addLocalDevice(
                    name,
                    url,
                    httpPort,
                    rtspPort,
                    id,
                    pw,
                    autoLogin,
                    0,
                    null,
                    null,
                    -1
                )
            }
            db.close()
            val msg = getString(R.string.server_list_update_done)
            showShortToastMessage(msg)
        } catch (e1: FileNotFoundException) {
            val msg = getString(R.string.cannot_found_server_list)
            showShortToastMessage(msg)
            e1.printStackTrace()
        } catch (e1: IOException) {
            e1.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the export dialog, this one is built and shown in the same call. Confirm only opens
     * the picker; the database is not touched until a file is chosen and read.
     */
    private fun showConfirmImportServerListDialog() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.load_server_list))
            .setCancelable(false)
            .setTitle("Import")
            .setPositiveButton(getString(R.string.confirm)){ _, _ ->
                performDbFileSearch()
            }
            .setNegativeButton(getString(R.string.Cancel)){ _,_ -> }
            .create()
            .show()
    }

    /**
     * Read-side twin of getWriteExternalStorageCheckPermissionDialog, using request code 1001 so
     * that onRequestPermissionsResult goes on to the import confirm dialog.
     */
    private fun showCheckReadExternalStoragePermissionDialog() {
        CheckPermissionDialog(this, READ_EXTERNAL_STORAGE, getString(R.string.storage_permission_title),
            getString(R.string.storage_permission_msg), object : CheckPermissionDialog.TryCheckPermission{
                override fun proceed() {
                    ActivityCompat.requestPermissions(this@NViewerSetupActivity,
                        arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE)
                }

                override fun back() {}
            }).show()
    }

    private fun importServerList() {
        // Returning here drops the request; nothing in onResume retries it.
        if (isPaused) return
        // Runtime permissions exist from API 23 (M), the first level above LOLLIPOP_MR1. Earlier
        // levels grant manifest permissions at install, so the confirm dialog opens directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Check permissions for SDK Version above lollipop MR1
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Permission is not granted
                showCheckReadExternalStoragePermissionDialog()
            } else {
                showConfirmImportServerListDialog()
            }
        } else {
            showConfirmImportServerListDialog()
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, because the window rejects feature
        // requests once content is set; setFeatureInt then installs the custom_title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(R.layout.nviewer_setup_layout)
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title)
        // Example: an intent with startFeature = import runs importServerList before the views
        // below are wired. A missing extra or any other value leaves data empty, and the when
        // matches nothing.
        var data = ""
        val extras = intent.extras
        if (extras != null) {
            if (extras.getString("startFeature") != null) {
                data = extras.getString("startFeature")!!
            }
        }
        when (data){
            "import" -> importServerList()
        }

        val checkBoxHD = findViewById<ToggleButton>(R.id.check_nviewer_setup_hd)
        // Checked only when the stored value is exactly HD; a stored NOTHD and the NOTHD default
        // both leave it off.
        checkBoxHD.isChecked = getFromSharedPreferences("HD", "NOTHD") == "HD"
        val layoutHD: LinearLayout = findViewById(R.id.layout_hd)
        // When ITX.isEnableSequrinet is true the whole HD row is removed from the layout, though
        // its toggle is still read and wired below.
        if (ITX.isEnableSequrinet) {
            layoutHD.visibility = View.GONE
        }

        // Title bar buttons
        val buttonMap: ImageButton = findViewById(com.nviewer.sequrinet.R.id.custom_title_map_button)
        // These buttons belong to the custom_title layout installed above; the map button is
        // hidden and the back button is shown.
        buttonMap.visibility = View.GONE

        val buttonBack: Button = findViewById(com.nviewer.sequrinet.R.id.custom_title_back_button)
        buttonBack.visibility = View.VISIBLE
        buttonBack.setOnClickListener { onBackPressed() }

        attachClickListenerTo<View>(R.id.check_nviewer_setup_hd){
            // The toggle is read after the click, so the stored string follows its new state:
            // going from unchecked to checked stores HD.
            val isHD = if(isCheckedFrom<ToggleButton>(it.id)){ "HD" } else { "NOTHD" }
            applyToSharedPreferences("HD", isHD)
        }

        attachClickListenerTo<View>(R.id.import_server_list){
            importServerList()
        }

        attachClickListenerTo<View>(R.id.export_server_list){

            // Same gating as importServerList, but for the write permission and without the
            // isPaused check.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Check permissions for SDK Version above lollipop MR1
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission is not granted
                    getWriteExternalStorageCheckPermissionDialog().show()
                } else {
                    getConfirmDialogForWriteServerList().show()
                }
            } else {
                getConfirmDialogForWriteServerList().show()
            }
        }
    }


    /**
     * Both permission flows end here. Only the first result is checked because each request asks
     * for one permission; an empty array, which the system gives when the request is interrupted,
     * counts as a denial. Example: the user denies read access, grantResults[0] is
     * PERMISSION_DENIED and the toast shows, whatever the request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when(requestCode){
                READ_EXTERNAL_STORAGE -> showConfirmImportServerListDialog()
                WRITE_EXTERNAL_STORAGE -> getConfirmDialogForWriteServerList().show()
            }
        }
        else {
            showShortToastMessage("Permission error")
        }
    }

    /**
     * The stream comes from the document provider behind the picked Uri. If openOutputStream
     * returns null, the ?.use block is skipped and nothing is written or reported. use closes the
     * writer and stream even when a write throws, and any exception, including one from
     * fetchServerListToJsonString, ends in the failure toast.
     */
    private fun writeFileToUri(uri: Uri){
        try {
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                BufferedWriter(OutputStreamWriter(outputStream)).use { writer ->
                    val serverListJson: String = DBAdapter.fetchServerListToJsonString(this)
                    writer.write(serverListJson)
                    writer.flush()
                }
            }
        } catch (e: Exception) {
            showShortToastMessage("Failed to export database.")
        }
    }

    private fun readFileFromUri(uri: Uri){
        try { // Use contentResolver to open an InputStream from the Uri
            // A null stream skips the block silently, and neither the success nor the error toast
            // is shown.
            contentResolver.openInputStream(uri)?.use { inputStream ->
                // Wrap the InputStream in a BufferedReader
                // Always close the BufferedReader
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    val text = reader.readText()
                    val gson = Gson()
                    // The whole file is parsed, and both lists and every port read, before
                    // anything is deleted, so a file Gson cannot read, a missing list or a
                    // non-numeric port leaves the stored server list untouched.
                    val deviceInformation = gson.fromJson(text, DeviceInformation::class.java)
                    val localDevices = deviceInformation.local.onEach { it.http_port.toInt(); it.rtsp_port.toInt() }
                    val sequrinetDevices = deviceInformation.sequrinet.toList()
                    val db = DBAdapter(this)
                    db.open()
                    // Both tables are emptied before any insert, so import replaces rather than
                    // merges: a file whose two lists are both empty leaves no servers stored.
                    db.deleteAllLocalConnection()
                    db.deleteAllSequrinetConnection()
                    // The ports were read above: a failing toInt() threw there, into the generic
                    // catch below, which shows the error toast.
                    localDevices.forEach { localDeviceInformation ->
                        db.addLocalDevice(
                            localDeviceInformation.dvr_server_name,
                            localDeviceInformation.url,
                            localDeviceInformation.http_port.toInt(),
                            localDeviceInformation.rtsp_port.toInt(),
                            plainCredential(localDeviceInformation.user_id),
                            plainCredential(localDeviceInformation.user_pw),
                            localDeviceInformation.auto_login,
                            localDeviceInformation.device_type,
                            exportedNullToNull(localDeviceInformation.mac),
                            exportedNullToNull(localDeviceInformation.sequrinet_id),
                            localDeviceInformation.idx
                        )
                    }

                    // mac is passed exactly as read, while sequrinet_id goes through
                    // exportedNullToNull, so an exported "null" there is stored as a real null.
                    sequrinetDevices.forEach { sequrinetDeviceInformation ->
                        db.addSequrinetDevice(
                            sequrinetDeviceInformation.mac,
                            plainCredential(sequrinetDeviceInformation.user_id),
                            plainCredential(sequrinetDeviceInformation.user_pw),
                            sequrinetDeviceInformation.auto_login,
                            sequrinetDeviceInformation.idx,
                            sequrinetDeviceInformation.dvr_server_name,
                            exportedNullToNull(sequrinetDeviceInformation.sequrinet_id)
                        )
                    }
                    db.close()
                    showShortToastMessage("Complete!")
                }
            }
        } catch (e: Exception) { // Handle exceptions
            // Reached for a Gson parse error, a non-numeric port or a database error alike; the
            // toast does not say which one occurred.
            showShortToastMessage("An error occurred while reading the file.")
            e.printStackTrace()
        }
    }

    /**
     * The export writes credentials as stored, already encrypted, and addLocalDevice and
     * addSequrinetDevice encrypt what they are given: encrypted text is decrypted first. As
     * elsewhere, 1 to 19 characters is plain text.
     */
    private fun plainCredential(stored: String): String =
        if (stored.length in 1..19) stored else ITX.DecryptBynaryToString(stored)

    /**
     * The export writes an empty (NULL) column as the text "null".
     */
    private fun exportedNullToNull(value: String?): String? = if (value == "null") null else value

    /**
     * Picker results for both flows arrive here. A cancelled picker gives a non-OK result code and
     * a missing Uri makes ?.also skip, so in either case nothing is read or written and no message
     * is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            resultData?.data?.also { uri ->
                writeFileToUri(uri)
            }
        }
        else if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            resultData?.data?.also { uri ->
                readFileFromUri(uri)
            }
        }
    }
}
