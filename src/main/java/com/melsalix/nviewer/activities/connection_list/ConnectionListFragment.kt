/*
 * Shows the saved recorder connections as a list, merging local database rows with rows tied to
 * the logged-in Sequrinet account, and lets the user add, edit, delete, mark for auto-connect and
 * open live view for them. onResume rebuilds serverList from DBAdapter through
 * regenerateServerListWithDatabase, copies it into ITX.serverList, binds it to a ServerListAdapter
 * and, when a stored auth token is present and differs from lastTakenAuthToken, refreshes from the
 * server through FetchServerListCallback. A row click runs tryLoginOpenLive, which builds a
 * Connection and passes it to LoginModule along with mHandler. SharedPreferences hold the auth
 * token, the account id and the saved auto-connect mac and host. Deletes and edits change the
 * database and then rebuild the list, and remote deletes finish in callback objects.
 */
package com.melsalix.nviewer.activities.connection_list

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment

import com.dorvero.bigbrother.common.ITX
import com.melsalix.httpapi.body.ipex.CommonResponse
import com.melsalix.httpapi.body.ipex.PostUcgInfoUserRequest
import com.melsalix.httpapi.body.ipex.PutUcgInfoRequest
import com.melsalix.httpapi.retrofit.DeleteUcgInfo
import com.melsalix.httpapi.retrofit.PutUcgInfo
import com.melsalix.httpapi.retrofit.RetrofitManager
import com.melsalix.httpapi.utils.StringResponseParser
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.AddConnectionActivity
import com.melsalix.nviewer.activities.EditConnection
import com.melsalix.nviewer.activities.LiveViewActivity
import com.melsalix.nviewer.activities.nviewer_setting.NViewerSetupActivity
import com.melsalix.nviewer.activities.push_message.NotificationCenterActivity
import com.melsalix.nviewer.activities.sequrinet.AddDeviceToSequrinetServer
import com.melsalix.nviewer.activities.sequrinet.SequrinetLoginActivity
import com.melsalix.nviewer.activities.sequrinet.SequrinetSettingActivity
import com.melsalix.nviewer.activities.sequrinet.UsingSequrinetManualDialog
import com.melsalix.nviewer.activities.util.DiskLruImageCache
import com.melsalix.nviewer.activities.util.LoginModule
import com.melsalix.nviewer.activities.util.SequrinetLoginModule
import com.melsalix.nviewer.connection.Connection
import com.melsalix.nviewer.connection.DBAdapter
import com.melsalix.nviewer.view.ConnectListDialogFragment

import java.net.HttpURLConnection

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnCloseListDialogListener so that a ConnectListDialogFragment can report the chosen
 * dialog type back through onDialogListSelection.
 */
class ConnectionListFragment : ListFragment(), ConnectListDialogFragment.OnCloseListDialogListener {
    /**
     * Holds only the most recent adapter, because getDbAdapterInstance replaces it with a new
     * DBAdapter on every call.
     */
    private var dbAdapter: DBAdapter? = null

    /**
     * Cleared and refilled in place rather than reassigned, so the ServerListAdapter built over
     * this same list in onResume and fetchDeviceThumbnail keeps showing its contents.
     */
    var serverList = ArrayList<ServerInfo>()
    /**
     * Row id that tryOpenLocalEditActivity, onDialogListSelection and
     * initAutoConnectionIfNotFoundOnServerList treat as the target server.
     */
    var selectedId: Long = 0
    /**
     * Created in onCreate and shown while the server list is fetched. tryLoginOpenLive, the
     * no-token branch of the fetch and onDestroy dismiss it.
     */
    var progress: ProgressDialog? = null
    var serverAdapter : ServerListAdapter? = null

    /**
     * The one Intent reused by tryOpenLocalEditActivity. Each call overwrites its class and its
     * "_id" extra.
     */
    private val intent = Intent()

    /**
     * Returns an unopened adapter, so callers must call open before querying and close afterwards.
     * activity!! throws if the fragment is not attached.
     */
    internal fun getDbAdapterInstance() : DBAdapter {
        dbAdapter = DBAdapter(activity!!)
        return dbAdapter as DBAdapter
    }

    private val retrofitManager = RetrofitManager()
    /**
     * onResume compares this with the stored token and fetches from the server only when the two
     * differ and an account id is stored.
     */
    var lastTakenAuthToken = NONE

    private var isTryingToConnection = false
    /**
     * Set by connectToAutoConnectDevice on its first call, so the auto-connect attempt happens at
     * most once for each fragment instance.
     */
    private var isAutoConnected = false

    /**
     * Each of these flags is cleared the first time its dialog is shown, which limits that dialog
     * to one showing per fragment instance.
     */
    private var isNotShownSequrinetGuideDialog = true
    private var isNotShownWarningAboutNoMoreUpdateDialog = true

    /**
     * Request codes given to startActivityForResult, plus the keys and limits used below.
     */
    companion object {
        private const val ADD_SERVER = 101
        private const val ADD_SERVER_SEQURI = 103
        private const val EDIT_SERVER_SEQURI = 104
        const val MODIFY_DB_BY_P2P_GET_SYSTEM_INFO = 109
        private const val ADD_SERVER_BY_QRCODE = 108
        private const val OPEN_LOGIN_SEQURI = 102
        private const val LOGIN_SUCCESS = 200
        private const val NOTIFICATION_CENTER = 105
        const val SHOW_TOAST = 107
        private const val NVIEWER_SETUP_ACTIVITY = 109

        private const val DISK_CACHE_SUBDIRECTORY = "thumbnails"
        /**
         * 1024 * 1024 * 10 = 10,485,760 bytes for the thumbnail disk cache.
         */
        private const val DISK_CACHE_SIZE = 1024 * 1024 * 10 // 10MB

        /**
         * The local-device add paths refuse to start the add screen once this many local rows
         * exist.
         */
        private const val DVR_MAX = 9999

        /**
         * Default value read for a missing auth token, meaning not logged in. It is also compared
         * against the stored account id.
         */
        private const val NONE = "none"
        private const val PREF_NAME = "PrefName"
        private const val PREF_NAME_AUTO_CONNECTION = "AutoConnection"
        private const val PREF_AUTO_CONNECTION_KEY_MAC = "mac"
        private const val PREF_AUTO_CONNECTION_KEY_HOST = "host"
    }

    /**
     * Looks each column up by name on every call. A name missing from the cursor gives index -1,
     * which the cursor rejects.
     */
    private fun fetchStringFromCursor(cursor: Cursor, key: String): String {
        return cursor.getString(cursor.getColumnIndex(key))
    }

    private fun fetchIntFromCursor(cursor: Cursor, key: String): Int {
        return cursor.getInt(cursor.getColumnIndex(key))
    }

    private fun fetchLongFromCursor(cursor: Cursor, key: String): Long {
        return cursor.getLong(cursor.getColumnIndex(key))
    }

    /**
     * Thumbnail cache in the "thumbnails" subdirectory, capped at DISK_CACHE_SIZE and storing JPEG
     * at quality 70.
     */
    private fun fetchDiskLruCache(): DiskLruImageCache {
        return DiskLruImageCache.getDiskLruImageCache(
            activity,
            DISK_CACHE_SUBDIRECTORY,
            DISK_CACHE_SIZE,
            Bitmap.CompressFormat.JPEG,
            70)
    }

    /**
     * Handed to LoginModule together with the activity before every tryConnect call in
     * tryLoginOpenLive.
     */
    var mHandler: Handler = ConnectionListHandler(this)

    internal fun showShortToastMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The OK button's handling is left to LoginFailDialogClickListener.
     */
    internal fun showLoginFailAlertDialog() {
        AlertDialog.Builder(activity)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(getString(R.string.logout))
            .setMessage(getString(R.string.logoutnetworkerror))
            .setPositiveButton(getString(R.string.ok), LoginFailDialogClickListener)
            .create().show()
    }

    /**
     * A visible menu becomes GONE. A menu that is GONE or INVISIBLE becomes VISIBLE.
     */
    private fun toggleVisibilityMenuLayout() = activity?.let { activity ->
        activity.findViewById<LinearLayout>(R.id.menu_layout)?.apply {
            visibility = if (visibility != View.VISIBLE) View.VISIBLE else View.GONE
        }
    }

    private fun updateSequrinetTabButton(isSequrinetMode: Boolean) = activity?.findViewById<ConstraintLayout>(R.id.sequrinet_tab_button)?.apply {
        visibility = if (isSequrinetMode) View.VISIBLE else View.GONE
    }

    /**
     * Only the exact NONE token hides the refresh row. An empty token string still shows it.
     */
    private fun updateLayoutRefreshList(authToken: String) = activity?.findViewById<LinearLayout>(R.id.layout_refresh_list)?.apply {
        visibility = when (authToken) {
            NONE -> View.GONE
            else -> View.VISIBLE
        }
    }

    /**
     * The empty-list guide appears only when the count is 0. For example, a count of 3 hides it.
     */
    internal fun updateGuideAddDeviceText(serverListCount: Int) = activity?.findViewById<TextView>(R.id.txt_server_empty)?.apply {
        visibility = if (serverListCount == 0) View.VISIBLE else View.GONE
    }

    internal fun updateGuideAddDeviceBalloon(serverListCount: Int) = activity?.findViewById<LinearLayout>(R.id.txt_balloon)?.apply {
        visibility = if (serverListCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * An empty or NONE id shows the login prompt with tag "logout". Any other id shows the
     * logged-in message followed by the id, with tag "login".
     * setOnClickListenerToSequrinetLoginMessage reads this tag to pick the screen to open.
     */
    private fun updateSequrinetLoginMessage(sequrinetLoginId: String): TextView? {
        return activity?.findViewById<TextView>(R.id.sequrinet_login_message)?.apply {
            val (message, tagValue) = when {
                sequrinetLoginId.isEmpty() || sequrinetLoginId == NONE -> {
                    Pair(getString(R.string.serverlistloginmsg), "logout")
                }
                else -> {
                    Pair(getString(R.string.loginedmsg) + " $sequrinetLoginId", "login")
                }
            }

            text = message
            tag = tagValue
        }
    }

    /**
     * Visible only when Sequrinet mode is on and the token is not NONE. It is hidden in every
     * other case.
     */
    private fun updateNotificationCenterButton(isSequrinetMode: Boolean, authToken: String): LinearLayout? {
        return activity?.findViewById<LinearLayout>(R.id.button_notification_center)?.apply {
            visibility = if (isSequrinetMode) {
                if (authToken == NONE) View.GONE else View.VISIBLE
            }
            else {
                View.GONE
            }
        }
    }

    private fun updateSequrinetSetupbutton(isSequrinetMode: Boolean) = activity?.findViewById<LinearLayout>(R.id.btn_setup_sequrinet)?.apply {
        visibility = when (isSequrinetMode) {
            true -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * The click counts local rows first. With no token (NONE or empty) it opens
     * AddConnectionActivity only below DVR_MAX, and otherwise shows a toast. With a token it
     * always opens the Sequrinet add screen, whatever the local count. For example, 9999 local
     * rows with no token produce the toast.
     */
    private fun setOnClickListenerToAddServerButton() {
        activity?.findViewById<ImageButton>(R.id.add_server_button)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val dbAdapter = getDbAdapterInstance()
                    val localDeviceCursor = dbAdapter.run {
                        open()
                        fetchAllLocalDevice()
                    }

                    // A null cursor counts as zero local devices.
                    val localDeviceCount = localDeviceCursor?.count ?: 0

                    // The count is read before close, so closing here does not affect the decision
                    // below.
                    dbAdapter.close()

                    val (intent, requestCode) = when (getXAuthTokenFromSharedPreferences()) {
                        NONE, "" -> {
                            if (localDeviceCount < DVR_MAX) {
                                Pair(Intent(activity, AddConnectionActivity::class.java), ADD_SERVER)
                            } else {
                                Pair(null, -1)
                            }
                        }
                        else -> {
                            Pair(Intent(activity, AddDeviceToSequrinetServer::class.java).apply {
                                putExtra("funcNum", ADD_SERVER_SEQURI)
                            },
                                ADD_SERVER_SEQURI)
                        }
                    }

                    // The fragment's startActivityForResult is named: inside apply on a view the
                    // view's own hidden one would be taken, and the result would not come back here.
                    when (intent) {
                        null -> showShortToastMessage("DVR cannot be added more than 9999")
                        else -> this@ConnectionListFragment.startActivityForResult(intent, requestCode)
                    }
                }
            })
        }
    }

    /**
     * Only NONE counts as logged out here, so an empty token string opens the Sequrinet add
     * screen. This path does not check DVR_MAX.
     */
    private fun setOnClickListenerToGuideAddDeviceText() =
        activity?.findViewById<TextView>(R.id.txt_server_empty)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val (intent, requestCode) = when (getXAuthTokenFromSharedPreferences()) {
                        NONE -> {
                            Pair(Intent(activity, AddConnectionActivity::class.java), ADD_SERVER)
                        }
                        else -> {
                            Pair(Intent(activity, AddDeviceToSequrinetServer::class.java).apply { putExtra("funcNum", ADD_SERVER_SEQURI) },
                                ADD_SERVER_SEQURI)
                        }
                    }
                    this@ConnectionListFragment.startActivityForResult(intent, requestCode)
                }
            })
        }

    private fun setOnClickListenerToSequrinetLoginMessage() =
        activity?.findViewById<TextView>(R.id.sequrinet_login_message)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The tag comes from updateSequrinetLoginMessage: "login" opens the account
                    // settings, and any other tag opens the login screen.
                    val intent = Intent(activity, if(v?.tag == "login") SequrinetSettingActivity::class.java else SequrinetLoginActivity::class.java)
                    this@ConnectionListFragment.startActivityForResult(intent, OPEN_LOGIN_SEQURI)
                }
            })
        }

    private fun setOnClickListenerToNeedLoginText() =
        activity?.findViewById<TextView>(R.id.txt_need_login)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(activity, SequrinetLoginActivity::class.java)
                    this@ConnectionListFragment.startActivityForResult(intent, OPEN_LOGIN_SEQURI)
                }
            })
        }

    private fun setOnClickListenerToSetupButton() = activity?.findViewById<LinearLayout>(R.id.btn_setup_config)?.apply {
        setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleVisibilityMenuLayout()

                val intent = Intent(activity, NViewerSetupActivity::class.java)
                this@ConnectionListFragment.startActivityForResult(intent, NVIEWER_SETUP_ACTIVITY)
            }
        })
    }

    private fun setOnClickListenerToSequrinetSetupButton(isSequrinetMode: Boolean) = activity?.findViewById<LinearLayout>(R.id.btn_setup_sequrinet)?.apply {
        setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleVisibilityMenuLayout()

                val intent = Intent(activity, SequrinetSettingActivity::class.java)
                this@ConnectionListFragment.startActivityForResult(intent, OPEN_LOGIN_SEQURI)
            }
        })
    }
    
	/**
	 * The menu is toggled before the token check, so it closes or opens even when the login toast
	 * is shown.
	 */
	private fun setOnClickListenerToNotificationCenterButton() =
		activity?.findViewById<LinearLayout>(R.id.button_notification_center)?.apply {
			setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					val authToken = getXAuthTokenFromSharedPreferences()

					toggleVisibilityMenuLayout()

					if (authToken == NONE || authToken == "") {
						showShortToastMessage(getString(R.string.need_to_login_ipex))
					}
					else {
						val intent = Intent(activity, NotificationCenterActivity::class.java)
						this@ConnectionListFragment.startActivityForResult(intent, NOTIFICATION_CENTER)
					}
				}
			})
		}


    private fun setOnClickListenerToLayoutRefreshList() =
        activity?.findViewById<LinearLayout>(R.id.layout_refresh_list)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The list is first rebuilt from the database so it shows current local rows
                    // while the network fetch below is pending.
                    regenerateServerListWithDatabase(serverList)
                    serverAdapter?.notifyDataSetChanged()

                    fetchServerListFromSequrinetServer()
                }
            })
        }

    private fun setOnClickListenerToCancelDeleteServerButton() =
        activity?.findViewById<ImageButton>(R.id.cancel_delete_server_button)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Clears every delete checkbox before leaving delete mode, so no stale
                    // selection remains when delete mode is entered again.
                    serverList.iterator().apply {
                        while (hasNext()) {
                            val serverInfo = next()
                            serverInfo.isCheckedForDelete = false
                        }
                    }

                    toggleDeleteMode()
                }
            })
        }

    private fun setOnClickListenerToDeleteServerButton() =
        activity?.findViewById<ImageButton>(R.id.delete_server_button)?.apply {
            // Actual deletion is left to DeleteServerClickListener, which is given this fragment.
            setOnClickListener(DeleteServerClickListener(this@ConnectionListFragment))
        }

    private fun setOnClickListenerToCustomTitleMapButton() =
        activity?.window?.findViewById<ImageButton>(com.nviewer.sequrinet.R.id.custom_title_map_button)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    toggleVisibilityMenuLayout()
                }
            })
        }

    /**
     * Sends an asynchronous info request with the connection's URL and credentials. Only an HTTP
     * 200 reply is parsed into a map for ITX and then opens live view. Any other status code or a
     * transport failure shows the connection-failed toast.
     */
    internal fun requestInfoJsForRecorder(connection: Connection) {
        retrofitManager.enqueueInfoJS(
            baseURL = connection.fullURL,
            connectID = connection.userId,
            connectPW = connection.userPw,
            callback = object : retrofit2.Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            // A null body is parsed as an empty string rather than skipped.
                            val result = response.body() ?: ""
                            ITX.setDeviceInformationByInfoJS(StringResponseParser.parseInfoJSToMap(result))

                            startLiveViewActivity(connection)
                        }
                        else -> {
                            // If the fragment is detached, activity is null and the hard-coded
                            // English text is shown instead of the resource string.
                            showShortToastMessage(activity?.getString(R.string.failtoconnect)
                                ?: "Fail to Connect.\nCheck the connecting information.")
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    showShortToastMessage(activity?.getString(R.string.failtoconnect)
                        ?: "Fail to Connect.\nCheck the connecting information.")
                }
            }
        )
    }

    internal fun startLiveViewActivity(connection: Connection) {
        // LiveViewActivity receives the cache directory path as "ctxPath" and the Connection as
        // "conn".
        val intent = Intent(activity, LiveViewActivity::class.java).apply {
            putExtra("ctxPath", activity?.cacheDir?.path)
            putExtra("conn", connection)
        }

        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        progress = ProgressDialog(activity)

        // Sequrinet features are enabled only when the resource string equals "enable" exactly.
        ITX.isEnableSequrinet = getString(R.string.enablesequrinet) == "enable"
    }

    /**
     * Views are looked up through the activity here because the fragment layout has been inflated
     * by now, so each listener finds its button.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        listView.apply {
            // A row tap closes the menu and tries to connect to the server at that list position.
            onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(av: AdapterView<*>?, v: View?, position: Int, id: Long) {
                    activity?.findViewById<LinearLayout>(R.id.menu_layout)?.apply {
                        visibility = View.GONE
                    }

                    tryLoginOpenLive(position)
                }
            }

            onItemLongClickListener = ServerItemLongClickListener(this@ConnectionListFragment)
        }

        setOnClickListenerToGuideAddDeviceText()
        setOnClickListenerToSequrinetLoginMessage()
        setOnClickListenerToSetupButton()
        setOnClickListenerToSequrinetSetupButton(ITX.isEnableSequrinet)
		setOnClickListenerToNotificationCenterButton()
        setOnClickListenerToNeedLoginText()
        setOnClickListenerToAddServerButton()
        setOnClickListenerToLayoutRefreshList()
        setOnClickListenerToCancelDeleteServerButton()
        setOnClickListenerToDeleteServerButton()
        setOnClickListenerToCustomTitleMapButton()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.connection_list_fragment, null)

    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        super.onListItemClick(listView, view, position, id)

        tryLoginOpenLive(position)
    }

    override fun onResume() {
        super.onResume()

        // Dismisses and removes any leftover "progress_dialog" fragment before the screen is
        // rebuilt.
        fragmentManager?.findFragmentByTag("progress_dialog")?.let { dialog ->
            (dialog as DialogFragment).dismiss()
            fragmentManager?.beginTransaction()?.remove(dialog)?.commit()
        }

        // Inside this block, this is the stored account id after ITX.DecryptBynaryToString.
        // Everything below branches on it.
        with(ITX.DecryptBynaryToString(getSequrinetIdFromSharedPreferences())) {
            val lastAuthToken = getXAuthTokenFromSharedPreferences()

            val intentUri = activity?.intent?.data

            when {
                // An incoming data URI with a non-empty account id goes to the QR add flow, and
                // the rest of this resume pass is skipped.
                intentUri != null && this != "" -> {
                    serverAddByQRCode(intentUri)
                }
                else -> {
                    regenerateServerListWithDatabase(serverList)

                    // The adapter is created only once and then reused, because it wraps the same
                    // serverList that is rebuilt in place.
                    serverAdapter = serverAdapter ?: ServerListAdapter(context, serverList)

                    listAdapter = serverAdapter

                    serverAdapter?.notifyDataSetChanged()

                    // The server is queried only when an account id is stored and the token
                    // differs from lastTakenAuthToken. For example, if both are "abc", no fetch is
                    // made.
                    if(this.isNotEmpty() && this != NONE && lastTakenAuthToken != lastAuthToken)
                        fetchServerListFromSequrinetServer()

                    updateLayoutRefreshList(lastAuthToken)

                    updateGuideAddDeviceText(serverAdapter?.count ?: 0)
                    updateGuideAddDeviceBalloon(serverAdapter?.count ?: 0)

                    updateSequrinetTabButton(ITX.isEnableSequrinet)
                    updateSequrinetLoginMessage(this)
                    updateNotificationCenterButton(ITX.isEnableSequrinet, lastAuthToken)
                    updateSequrinetSetupbutton(ITX.isEnableSequrinet)

                    // Throws when the custom title map button is missing from the window, so this
                    // screen needs that button to be present.
                    activity?.window?.findViewById<ImageButton>(com.nviewer.sequrinet.R.id.custom_title_map_button)?.also {
                        registerForContextMenu(it)
                    } ?: throw TypeCastException("null cannot be cast to non-null type android.view.View")

                    progress?.apply {
                        setMessage("Please wait to Device Info...")
                        setCancelable(false)
                    }

                    fetchDeviceThumbnail()

                    // The usage guide appears at most once per fragment instance, and only when
                    // logged out with Sequrinet mode enabled.
                    if (isNotShownSequrinetGuideDialog && lastAuthToken == NONE && ITX.isEnableSequrinet) {
                        showUsingSequrinetManualDialog()
                        isNotShownSequrinetGuideDialog = false
                    }

                    // getPackageInfo throws when the package is not installed, which gives false.
                    // An installed but disabled package also gives false.
                    var isExistNviewerApp: Boolean = try {
                        val isEnabledNviewerApp = context!!.packageManager.getPackageInfo("com.nviewer.sequrinet", PackageManager.GET_META_DATA).applicationInfo.enabled
                        if(isEnabledNviewerApp) {
                            true
                        }
                        else {
                            false
                        }
                    } catch (e: Exception) {
                        false
                    }

                    var isShownImportServerListGuide = getBooleanFromSharedPreferences("initialStatus", "isShownImportServerListGuide", false)

                    // When running as the com.nviewer.sequrinet package, the warning screen opens
                    // once per fragment instance with the current server count.
                    if(context?.packageName == "com.nviewer.sequrinet" && isNotShownWarningAboutNoMoreUpdateDialog == true){
                        isNotShownWarningAboutNoMoreUpdateDialog = false
                        var serverListSize = serverList.size
                        val intent = Intent()
                        intent.putExtra("serverListSize", serverListSize)
                        intent.setClass(context!!, WarningAboutNoMoreUpdateDialog::class.java)
                        startActivity(intent)
                    }
                    else if(context?.packageName?.equals("com.nviewer.sequrinet") != true && isExistNviewerApp == true && isShownImportServerListGuide == false)
                    {
                        val ad = AlertDialog.Builder(activity)
                        ad.setMessage("You can load the server list backed up from an older version of the app.\nWould you like to go to the 'Load Server List' menu?")
                        ad.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                val intent = Intent(getActivity(), NViewerSetupActivity::class.java)
                                intent.putExtra("startFeature", "import")
                                startActivity(intent)
                            }
                        })
                        ad.setNegativeButton("CANCEL", OnResumeDialogClickListener)
                        ad.create().show()

                        // The flag is saved as soon as the dialog is shown, whichever button is
                        // pressed, so the offer appears only once across launches.
                        putIsShownImportServerListGuideToSharedPreferences(true)
                    }


                    // Auto-connect is attempted only when logged out, meaning an empty or NONE
                    // token.
                    if (lastAuthToken.isEmpty() || lastAuthToken == NONE) {
                        connectToAutoConnectDevice()
                    }
                }
            }
        }
    }
    
    /**
     * On the first call it connects to the first server flagged autoConnect. indexOfFirst returns
     * -1 when none is flagged, and tryLoginOpenLive(Int) rejects that. isAutoConnected becomes
     * true in both cases, so later calls do nothing.
     */
    internal fun connectToAutoConnectDevice() = when(isAutoConnected) {
        true -> {}
        else -> {
			val position = serverList.indexOfFirst {
                it.autoConnect
            }

            tryLoginOpenLive(position)
            Unit
        }
    }.also {
        isAutoConnected = true
    }

    /**
     * Copies serverList into ITX.serverList and refreshes the adapter only when no entry is
     * waiting on an asynchronous task. While one is pending the call does nothing, so a later call
     * is needed to publish the list.
     */
    internal fun syncWithItxObjectAndNotifyToAdapter() {
        with(serverList) {
            if (none { it.isAsyncTasking }) {
                with(ITX.serverList) {
                    clear()

                    for (index in serverList.indices) {
                        add(serverList[index])
                    }
                }

                serverAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * The adapter flips its own mode first, and the button visibility is then taken from the new
     * mode: delete mode hides the add button and shows cancel.
     */
    internal fun toggleDeleteMode() {
        serverAdapter?.toggleDeleteMode()

        with(serverAdapter?.isDeleteMode == true) {
            val (defaultVisibility, deleteModeVisibility) = when (this) {
                true -> {
                    Pair(View.GONE, View.VISIBLE)
                }
                else -> {
                    Pair(View.VISIBLE, View.GONE)
                }
            }

            activity?.findViewById<ImageButton>(R.id.add_server_button)?.apply {
                visibility = defaultVisibility
            }

            activity?.findViewById<ImageButton>(R.id.cancel_delete_server_button)?.apply {
                visibility = deleteModeVisibility
            }
        }
    }

    /**
     * The progress dialog is shown before the login check. With no usable token, it is dismissed
     * again and only the need-login text is revealed.
     */
    internal fun fetchServerListFromSequrinetServer() {
        with(getXAuthTokenFromSharedPreferences()) {
            // The cache, account id and views are captured now and handed to
            // FetchServerListCallback, which runs after the reply arrives.
            val diskLruImageCache = fetchDiskLruCache()
            val sequrinetId = ITX.DecryptBynaryToString(getSequrinetIdFromSharedPreferences())
            val guideAddDeviceText = activity?.findViewById<TextView>(R.id.txt_server_empty)
            val guideAddDeviceBalloon = activity?.findViewById<LinearLayout>(R.id.txt_balloon)
            val needLoginText = activity?.findViewById<TextView>(R.id.txt_need_login)
            val addServerButton = activity?.findViewById<ImageButton>(R.id.add_server_button)

            progress?.show()
            needLoginText?.visibility = View.GONE
            // The add button is shown again here, undoing the hiding done by delete mode.
            addServerButton?.visibility = View.VISIBLE

            when {
                this.isNotEmpty() && this != NONE -> {
                    // A login check is sent with the token and an empty user request, and
                    // FetchServerListCallback handles the reply.
                    retrofitManager.enqueueIpexLoginCheck().request(
                        this,
                        PostUcgInfoUserRequest("")
                    ).enqueue(
                        FetchServerListCallback(
                            this@ConnectionListFragment,
                            this,
                            diskLruImageCache,
                            sequrinetId,
                            guideAddDeviceText,
                            guideAddDeviceBalloon
                        )
                    )
                }
                else -> {
                    progress?.dismiss()
                    needLoginText?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Dismissed here so the dialog does not outlive the fragment's activity.
        progress?.dismiss()
    }

    /**
     * Returns only the rows whose sequrinet_id equals the stored account id. With no account id
     * (empty or NONE), the loop stops at the first row and the list is empty.
     */
    private fun fetchAllSequrinetDeviceFromDatabase(): ArrayList<ServerInfo> {
        val sequrinetServerList = ArrayList<ServerInfo>()

        val dbAdapter = getDbAdapterInstance()
        val cursor = dbAdapter.run {
            open()
            fetchAllSequrinetDevice()
        }
        val sequrinetId = ITX.DecryptBynaryToString(getSequrinetIdFromSharedPreferences())

        // The loop needs a non-null cursor, so a null query result gives an empty list.
        while (cursor != null && cursor.moveToNext()) {
            if(sequrinetId.isEmpty() || sequrinetId == NONE) {
                break
            }

            with(fetchStringFromCursor(cursor, "sequrinet_id")) {
                if(sequrinetId == this) {
                    // Remote rows supply only a name, mac, credentials, idx and auto_login. The
                    // other constructor slots get fixed null, zero or letter values.
                    sequrinetServerList.add(
                        ServerInfo(
                            fetchLongFromCursor(cursor, "_id"),
                            fetchStringFromCursor(cursor, "dvr_server_name"),
                            null,
                            true,
                            fetchStringFromCursor(cursor, "mac"),
                            ITX.DecryptBynaryToString(fetchStringFromCursor(cursor, "user_id")),
                            ITX.DecryptBynaryToString(fetchStringFromCursor(cursor, "user_pw")),
                            fetchIntFromCursor(cursor, "idx"),
                            null, 0, 0,
                            fetchIntFromCursor(cursor, "auto_login"),
                            0, "m", "a", false
                        )
                    )
                }
            }
        }

        dbAdapter.close()

        return sequrinetServerList
    }

    /**
     * Builds a ServerInfo for every local device row. When fetchAllLocalDevice returns null, the
     * cursor from dbMigrationBeforeFetch is used instead.
     */
    private fun fetchAllLocalDeviceFromDatabase(): ArrayList<ServerInfo> {
        val localServerList = ArrayList<ServerInfo>()

        val dbAdapter = getDbAdapterInstance()
        dbAdapter.open()
        val cursor = dbAdapter.fetchAllLocalDevice() ?:  dbAdapter.dbMigrationBeforeFetch()

        while (cursor != null && cursor.moveToNext()) {
            val index = fetchIntFromCursor(cursor, "idx")
            val httpPort = fetchIntFromCursor(cursor, "http_port")
            val rtspPort = fetchIntFromCursor(cursor, "rtsp_port")
            val autoLogin = fetchIntFromCursor(cursor, "auto_login")
            val deviceType = fetchIntFromCursor(cursor, "device_type")
            // Local rows keep mac NULL, which fetchStringFromCursor cannot return.
            val mac: String? = cursor.getString(cursor.getColumnIndex("mac"))
            val dvrServerName = fetchStringFromCursor(cursor, "dvr_server_name")
            val url = fetchStringFromCursor(cursor, "url")
            val rawUserId = fetchStringFromCursor(cursor, "user_id")
            val rawUserPw = fetchStringFromCursor(cursor, "user_pw")
            val rowID = fetchLongFromCursor(cursor, "_id")

            // Credentials longer than 20 characters go through ITX.DecryptBynaryToString, and
            // shorter ones are used as stored. For example, "admin" (5 characters) is kept as it
            // is.
            val userId = when {
                rawUserId.length > 20 -> ITX.DecryptBynaryToString(rawUserId)
                else -> rawUserId
            }

            val userPw = when {
                rawUserPw.length > 20 -> ITX.DecryptBynaryToString(rawUserPw)
                else -> rawUserPw
            }

            localServerList.add(
                ServerInfo(
                    rowID,
                    dvrServerName,
                    null,
                    false,
                    mac,
                    userId,
                    userPw,
                    index,
                    url,
                    httpPort,
                    rtspPort,
                    autoLogin,
                    deviceType,
                    "m",
                    "m",
                    false)
            )
        }

        dbAdapter.close()

        return localServerList
    }

    /**
     * Uses column 0 of each local device row as the row id and looks up a cached bitmap under that
     * id as a string. For example, row 12 uses the key "12". Each hit is copied to every list
     * entry with that rowID.
     */
    private fun fetchDeviceThumbnail() {
        val dbAdapter = getDbAdapterInstance()
        val cursor = dbAdapter.run {
            open()
            fetchAllLocalDevice()
        }

        val diskLruCache = fetchDiskLruCache()

        while (cursor != null && cursor.moveToNext()) {
            cursor.getLong(0).let {id ->
                diskLruCache.getBitmap(id.toString())?.let { bitmap ->
                    serverList.asSequence().filter {
                        it.rowID == id
                    }.iterator().forEach {
                        it.previewImage = bitmap
                    }

                    // Each hit either refreshes the existing adapter or, when no adapter exists
                    // yet, creates one over serverList and binds it.
                    serverAdapter?.notifyDataSetChanged() ?: let {
                        serverAdapter = ServerListAdapter(activity, serverList)
                        listAdapter = serverAdapter
                    }
                }
            }
        }

        dbAdapter.close()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The item ids 0, 1 and 3 are what onOptionsItemSelected switches on. The add and
        // preference items carry their intents.
        var add = menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_conn_add)
        add.intent = Intent(activity, AddConnectionActivity::class.java)

        menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_conn_delall)

        var pref = menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_conn_pref)
        pref.intent = Intent(activity, NViewerSetupActivity::class.java)
    }

    /**
     * Opens the database for every item. Item 0 starts the add screen only for a non-null cursor
     * below DVR_MAX, so a null cursor refuses here, while the add button treats null as zero. It
     * returns true for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        val dbAdapter = getDbAdapterInstance().run {
            open()
        }

        val cursor = dbAdapter.fetchAllLocalDevice()
        when (item.itemId) {
            0 -> {
                if (cursor != null && cursor.count < DVR_MAX) {
                    startActivityForResult(item.intent, ADD_SERVER)
                } else {
                    Toast.makeText(activity, "DVR cannot be added more than " + DVR_MAX, Toast.LENGTH_SHORT).show()
                }
            }

            1 -> {
                // Dialog type 3 targets this fragment with request code 3, which onActivityResult
                // maps to deleteAllServer.
                val dialogDeleteAllService = ConnectListDialogFragment.newInstance(3)

                dialogDeleteAllService.apply {
                    setTargetFragment(this@ConnectionListFragment, 3)
                    this@ConnectionListFragment.fragmentManager?.let {
                        show(it, "dialogAllT")
                    }
                }
            }

            3 -> {
                startActivity(item.intent) // preference
            }

            4 -> {
                startActivityForResult(item.intent, OPEN_LOGIN_SEQURI)
            }
        }

        return true
    }

    /**
     * Turning a server's flag off clears the saved preferences. Turning it on clears every other
     * flag first, so at most one server is flagged, and saves its mac and host, with null written
     * as "". A server with both values empty cannot be matched again by
     * regenerateServerListWithDatabase.
     */
    internal fun setAutoConnect(position: Int) {
        when(serverList[position].autoConnect) {
            true -> {
                serverList[position].autoConnect = false

                initAutoConnection()
            }
            else -> {
                serverList.iterator().apply {
                    while (hasNext()) {
                        val serverInfo = next()
                        serverInfo.autoConnect = false
                    }
                }

                serverList[position].autoConnect = true

                putAutoConnection(
                    serverList[position].mac ?: "",
                    serverList[position].host ?: ""
                )
            }
        }

        // Throws when no adapter has been created yet.
        serverAdapter!!.notifyDataSetChanged()
    }

    /**
     * A null server returns false without connecting. The progress dialog is dismissed, and the
     * activity and handler are handed to LoginModule before tryConnect is called.
     */
    private fun tryLoginOpenLive(serverInfo: ServerInfo?): Boolean {
        if (serverInfo == null) {
            return false
        }

        // A user id of 1 to 19 characters is written back through updateSequrinetDevice for the
        // server's idx before connecting.
        if (serverInfo.userId.isNotEmpty() && serverInfo.userId.length < 20) {
            with(getDbAdapterInstance()) {
                open()
                updateSequrinetDevice("",
                    serverInfo.userId, serverInfo.userPw,
                    serverInfo.autoLogin, serverInfo.idx)
                close()
            }
        }

        val conn = Connection(
            serverInfo.rowID, serverInfo.serverName, serverInfo.host,
            serverInfo.httpPort, serverInfo.rtspPort, serverInfo.userId, serverInfo.userPw, serverInfo.autoLogin,
            serverInfo.deviceType, serverInfo.sequrinet, serverInfo.mac, serverInfo.idx, serverInfo.inputMode,
            serverInfo.https, serverInfo.softwareVersion
        )

        progress?.apply {
            dismiss()
        }

        ITX.isFirst = true
        LoginModule.getInstance().setActivity_before_doConnect(activity, mHandler)
        LoginModule.getInstance().tryConnect(conn)

        isTryingToConnection = false

        return true
    }

    /**
     * A negative position returns false. A position at or beyond the list size throws
     * IndexOutOfBoundsException.
     */
    internal fun tryLoginOpenLive(position: Int): Boolean {
        if (position < 0)
            return false

        // isTryingToConnection is set from the result after the inner call has set it to false.
        return tryLoginOpenLive(serverList[position]).also {
            isTryingToConnection = it
        }
    }

    /**
     * Opens the local edit screen for selectedId with request code 1. activity!! throws when the
     * fragment is detached.
     */
    internal fun tryOpenLocalEditActivity() {
        intent.setClass(activity!!, EditConnection::class.java)
        intent.putExtra("_id", selectedId)

        startActivityForResult(intent, 1)
    }

    /**
     * Opens the Sequrinet edit screen for the first server whose idx matches, and returns false
     * when none matches.
     */
    internal fun tryOpenSequrinetEditActivity(index: Int): Boolean {
        serverList.firstOrNull {
            it.idx == index
        }?.let { serverInfo ->
            val intent = Intent(activity, AddDeviceToSequrinetServer::class.java).apply {
                putExtra("funcNum", EDIT_SERVER_SEQURI)
                putExtra("idx", serverInfo.idx)

                putExtra("url", serverInfo.host)

                putExtra("rtspport", serverInfo.rtspPort)
                putExtra("httpport", serverInfo.httpPort)

                putExtra("serverName", serverInfo.serverName)

                // The stored credential values "none", "null", an empty string or null are all
                // sent as an empty string.
                putExtra("userId", when(serverInfo.userId) {
                    "none","",null,"null" -> ""
                    else -> serverInfo.userId
                })
                putExtra("userPw", when(serverInfo.userPw) {
                    "none","",null,"null" -> ""
                    else -> serverInfo.userPw
                })

                putExtra("mac", serverInfo.mac)

                putExtra("autologin", serverInfo.autoLogin)

                putExtra("inputmode",  serverInfo.inputMode)
            }

            startActivityForResult(intent, EDIT_SERVER_SEQURI)

            return true
        }

        return false
    }

    /**
     * Request code 2 deletes the entry at the list's selected position, and 3 deletes all local
     * servers. The resultCode is not checked, so every returning child activity also rebuilds the
     * list and, when a token is stored, fetches from the server.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val lastTakenAuthToken = getXAuthTokenFromSharedPreferences()

        when (requestCode) {
            2 -> {
                serverList.run {
                    deleteServer(this, this[selectedItemPosition])
                }

            }
            3 -> {
                deleteAllServer()
            }
        }

        regenerateServerListWithDatabase(serverList)

        serverAdapter?.notifyDataSetChanged()

        if (lastTakenAuthToken.isNotEmpty() && lastTakenAuthToken != NONE) {
            fetchServerListFromSequrinetServer()
        }
	}

	/**
	 * When the fragment is detached, activity is null and the default value is returned.
	 */
	private fun getStringFromSharedPreferences(name: String, key: String, defVal: String) =
		activity?.getSharedPreferences(name, Context.MODE_PRIVATE)?.getString(key, defVal)
			?: defVal

	private fun getBooleanFromSharedPreferences(name: String, key: String, defVal: Boolean) =
		activity?.getSharedPreferences(name, Context.MODE_PRIVATE)?.getBoolean(key, defVal)
			?: defVal

	/**
	 * apply() writes asynchronously. Reads in the same process see the new value at once.
	 */
	private fun putBooleanToSharedPreferences(name: String, key: String, value: Boolean) =
		activity?.getSharedPreferences(name, Context.MODE_PRIVATE)?.edit()?.apply {
			putBoolean(key, value)
			apply()
		}

    private fun getSequrinetIdFromSharedPreferences() =
		getStringFromSharedPreferences(PREF_NAME, "SequriID", "")

    /**
     * A missing token reads as NONE rather than "". Some checks in this class accept both values.
     */
    private fun getXAuthTokenFromSharedPreferences() =
		getStringFromSharedPreferences(PREF_NAME, "X-AUTH-TOKEN", NONE)

    private fun putIsShownImportServerListGuideToSharedPreferences(isShownImportServerListGuide: Boolean) =
        putBooleanToSharedPreferences("initialStatus", "isShownImportServerListGuide", isShownImportServerListGuide)

    /**
     * Saves the mac and host of the chosen auto-connect server, and
     * regenerateServerListWithDatabase matches on them.
     */
    private fun putAutoConnection(mac: String, host: String) =
        activity?.getSharedPreferences(PREF_NAME_AUTO_CONNECTION, Context.MODE_PRIVATE)?.edit()?.apply {
            putString(PREF_AUTO_CONNECTION_KEY_MAC, mac)
            putString(PREF_AUTO_CONNECTION_KEY_HOST, host)
            apply()
        }

    private fun initAutoConnection() =
        activity?.getSharedPreferences(PREF_NAME_AUTO_CONNECTION, Context.MODE_PRIVATE)?.edit()?.apply {
            remove(PREF_AUTO_CONNECTION_KEY_MAC)
            remove(PREF_AUTO_CONNECTION_KEY_HOST)
            apply()
        }

    /**
     * Only dialog type 2 does anything here. It deletes the local row selectedId, then refreshes
     * from the database when logged out or from the server otherwise.
     */
    override fun onDialogListSelection(dialogT: Int) {
        when (dialogT) {
            2 -> {
                val dbAdapter = getDbAdapterInstance()

                dbAdapter.run {
                    open().deleteLocalDeviceByRowID(selectedId)
                }

                when(getXAuthTokenFromSharedPreferences()) {
                    NONE -> {
                        regenerateServerListWithDatabase(serverList)

                        serverAdapter?.notifyDataSetChanged()
                    }
                    else -> {
                        fetchServerListFromSequrinetServer()
                    }
                }
            }
        }
    }

    private fun requestSequrinetDeviceRemoveQuery(authToken: String, sequrinetCamIdx: Int, callback: Callback<CommonResponse>) {
        // Sends an asynchronous delete for the camera index with the auth token. The result is
        // passed to the given callback.
        retrofitManager.getRetrofitIpex().create(DeleteUcgInfo::class.java).request(authToken, sequrinetCamIdx).enqueue(callback)
    }

    /**
     * A Sequrinet server is marked busy and left in the list until DeleteServerCallback
     * handles the reply. A local server loses its row and list entry straight away. A null server
     * deletes nothing.
     */
    internal fun deleteServer(targetServerList: ArrayList<ServerInfo>, removedServer: ServerInfo?) {
        val authToken = getXAuthTokenFromSharedPreferences()

        when {
            removedServer?.sequrinet == true -> {
                removedServer.isAsyncTasking = true

                requestSequrinetDeviceRemoveQuery(
                    authToken,
                    removedServer.idx,
                    DeleteServerCallback(this, removedServer, targetServerList)
                )
            }
            else -> {
                removedServer?.let {
                    val localServerId = removedServer.rowID

                    getDbAdapterInstance().run {
                        open().deleteLocalDeviceByRowID(localServerId)
                        close()
                    }

                    // Every entry matching ServerRowIdMatcher for the removed server is taken out
                    // of the list.
                    targetServerList.removeAll(ServerRowIdMatcher(removedServer))
                }
            }
        }

        // The adapter is refreshed only when no entry is busy, so a pending remote delete holds
        // off the refresh.
        if (serverList.none { it.isAsyncTasking }) {
            serverAdapter?.notifyDataSetChanged()
        }

        // The saved auto-connect entry is cleared whenever the removed server was flagged, even
        // when its remote delete is still pending.
        removedServer?.let {
            if (removedServer.autoConnect) {
                initAutoConnection()
            }
        }
    }

    /**
     * Clears the saved auto-connect preferences when an entry with rowID equal to selectedId is
     * still flagged autoConnect.
     */
    private fun initAutoConnectionIfNotFoundOnServerList() {
        if (serverList.any {
                it.rowID == selectedId && it.autoConnect
            }) {
            initAutoConnection()
        }
    }

    /**
     * Makes one pass over the target list. Each entry is matched by idx against remote servers and
     * by rowID against local ones. A matching remote entry starts an asynchronous delete and a
     * local one has its row deleted now, and both are removed from the list at once.
     */
    internal fun deleteServers(targetServerList: ArrayList<ServerInfo>, removedServerList: List<ServerInfo>) {
        val adapter = getDbAdapterInstance().apply {
            open()
        }

        // For example, removing a remote server with idx 4 drops every target entry with idx 4 and
        // sends deleteSequrinetServer(4) for each.
        targetServerList.removeAll {
            removedServerList.firstOrNull { removedServer ->
                when (removedServer.sequrinet) {
                    true -> removedServer.idx == it.idx
                    else -> removedServer.rowID == it.rowID
                }
            }?.let { removedServer ->
                when (removedServer.sequrinet) {
                    true -> deleteSequrinetServer(it.idx)
                    else -> adapter.deleteLocalDeviceByRowID(it.rowID)
                }

                true
            } ?: false
        }

        adapter.close()

        initAutoConnectionIfNotFoundOnServerList()
    }

    /**
     * Deletes only local rows. Remote entries are refreshed from the server when a token is
     * stored.
     */
    private fun deleteAllServer() {
        val dbAdapter = getDbAdapterInstance()

        dbAdapter.run {
            open()
            deleteAllLocalConnection()
            close()
        }

        when (getXAuthTokenFromSharedPreferences()) {
            NONE -> {
                regenerateServerListWithDatabase(serverList)

                serverAdapter?.notifyDataSetChanged()
            }
            else -> {
                fetchServerListFromSequrinetServer()
            }
        }
    }

    /**
     * The list is refilled with local rows first and then the account's remote rows, and is
     * mirrored into ITX.serverList afterwards.
     */
    internal fun regenerateServerListWithDatabase(serverList: ArrayList<ServerInfo>) {
        val savedMacFromSharedPreferences = activity?.getSharedPreferences(PREF_NAME_AUTO_CONNECTION, Context.MODE_PRIVATE)?.run {
            getString(PREF_AUTO_CONNECTION_KEY_MAC, "")
        }

        val savedHostFromSharedPreferences = activity?.getSharedPreferences(PREF_NAME_AUTO_CONNECTION, Context.MODE_PRIVATE)?.run {
            getString(PREF_AUTO_CONNECTION_KEY_HOST, "")
        }

        serverList.apply {
            clear()
            addAll(fetchAllLocalDeviceFromDatabase())
            addAll(fetchAllSequrinetDeviceFromDatabase())

            // Only the first server whose mac or host matches the saved auto-connect entry is
            // flagged, so at most one server carries autoConnect after a rebuild. An empty saved
            // value never matches.
            firstOrNull {
                (!savedMacFromSharedPreferences.isNullOrEmpty() && it.mac == savedMacFromSharedPreferences) ||
                    (!savedHostFromSharedPreferences.isNullOrEmpty() && it.host == savedHostFromSharedPreferences)
            }?.apply {
                autoConnect = true
            }
        }


        with(ITX.serverList) {
            clear()

            addAll(serverList)
        }
    }

    /**
     * Sends the device update to the server asynchronously and then writes the same values to the
     * local database without waiting for the reply.
     */
    internal fun requestUpdateDeviceInformationToSequrinetServer(connection: Connection) {
        val authToken = getXAuthTokenFromSharedPreferences()

        retrofitManager.getRetrofitIpex()
            .create(PutUcgInfo::class.java)
            .request(
                authToken,
                PutUcgInfoRequest(connection.dvrServerName, connection.mac, 1, connection.host,
                    connection.sequrinetCamIdx,
                    connection.httpPort, connection.rtspPort, null, null)
            )
            .enqueue(UpdateDeviceInfoCallback(this, connection))

        val sequrinetId = ITX.DecryptBynaryToString(getSequrinetIdFromSharedPreferences())

        getDbAdapterInstance().run {
            open()
            updateSequrinetDevice(
                connection.dvrServerName, connection.host, connection.httpPort,
                connection.rtspPort, connection.userId, connection.userPw, connection.autoLogin, connection.mac, sequrinetId, connection.sequrinetCamIdx
            )
            close()
        }
    }

    private fun showUsingSequrinetManualDialog() {
        // The guide is shown unless "showSequriCover" has been stored as false. A missing key
        // counts as true.
        if (getBooleanFromSharedPreferences("PrefName", "showSequriCover", true) && context != null) {
            UsingSequrinetManualDialog(context!!).show()
        }
    }

    internal fun deleteSequrinetServer(serverIndex: Int) {
        requestSequrinetDeviceRemoveQuery(
            getXAuthTokenFromSharedPreferences(),
            serverIndex,
            DeleteSequrinetServerCallback(this, serverIndex)
        )
    }

    /**
     * Logs in first. On success, the URI's id, ddns, p1 and p2 parameters become mac, url and the
     * two ports. A port that is missing or not a number becomes 0, so p1=abc gives 0.
     */
    private fun serverAddByQRCode(data: Uri) {
        val sequrinetLoginModule = SequrinetLoginModule(activity, object : SequrinetLoginModule.AfterLogin {
            override fun funcAfterLogin() {
                val intent = Intent(activity, AddDeviceToSequrinetServer::class.java)
                intent.putExtra("funcNum", ADD_SERVER_BY_QRCODE)
                intent.putExtra("mac", data.getQueryParameter("id"))
                intent.putExtra("url", data.getQueryParameter("ddns"))
                intent.putExtra("httpport", data.getQueryParameter("p1")?.toIntOrNull() ?: 0)
                intent.putExtra("rtspport", data.getQueryParameter("p2")?.toIntOrNull() ?: 0)

                // The activity's data URI is cleared so the next onResume does not start the QR
                // flow again.
                activity?.intent?.data = null

                startActivityForResult(intent, ADD_SERVER_BY_QRCODE)
            }

            // When login fails, the list is rebuilt from the database, as onResume would have
            // done.
            override fun failToLogin() {
                regenerateServerListWithDatabase(serverList)
                serverAdapter?.notifyDataSetChanged()
            }
        })

        sequrinetLoginModule.sequrinetLogin()
    }
}
