/*
 * Opens a camera's recorded video from a push notification link. On each resume it logs in through
 * SequrinetLoginModule, reads the msgidx query parameter from the launching intent, fetches that
 * push message, then fetches the user's device list to fill in an address and ports the message
 * lacks. openPlayback merges these with credentials stored in the local database into the conn
 * field and posts to pushMessageHandler, which hands conn to LoginModule. LoginModule answers
 * through connectResultHandler, which starts PlaybackActivity, shows a retry dialog, updates
 * device info on the server and in the database, or finishes. conn, ch and timestamp are shared
 * state written before connecting and read when the result arrives.
 */
package com.melsalix.nviewer.activities.push_message

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Window
import android.widget.Toast
import com.dorvero.bigbrother.common.ITX
import com.melsalix.httpapi.body.ipex.PostUcgInfoUserRequest
import com.melsalix.httpapi.body.ipex.PostUcgInfoUserResponse
import com.melsalix.httpapi.body.ipex.PushListRequest
import com.melsalix.httpapi.body.ipex.PutUcgInfoRequest
import com.melsalix.httpapi.body.ipex.UcgInfoResponse
import com.melsalix.httpapi.retrofit.PushList
import com.melsalix.httpapi.retrofit.PutUcgInfo
import com.melsalix.httpapi.retrofit.RetrofitManager
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.PlaybackActivity
import com.melsalix.nviewer.activities.connection_list.ConnectionListFragment
import com.melsalix.nviewer.activities.util.LoginModule
import com.melsalix.nviewer.activities.util.SequrinetLoginModule
import com.melsalix.nviewer.connection.Connection
import com.melsalix.nviewer.connection.DBAdapter
import com.melsalix.nviewer.view.ConvertLogChannel
import com.melsalix.nviewer.view.LoginFailConfirmDialog
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PushMessageActivity : Activity() {
    /**
     * Set to this in onCreate; the login modules, dialogs and shared preference reads all go
     * through it, so onCreate must have run before any of them.
     */
    var activity: Activity? = null
    /**
     * Event time in seconds from the push message, stored by openPlayback and turned into the
     * playback start time once the connection succeeds.
     */
    var timestamp: Long = 0
    /**
     * Channel to play, stored by openPlayback and passed to PlaybackActivity as chId.
     */
    var ch = 1
    /**
     * Retry dialog created after a failed login; kept so the failLogin callback and CLOSE_ACTIVITY
     * can dismiss it.
     */
    var dialog: LoginFailConfirmDialog? = null
    /**
     * Created lazily by getDBAdapterInstance; each use opens and closes it around its own queries.
     */
    private var dbAdapter: DBAdapter? = null
    val retrofitManager = RetrofitManager()
    /**
     * Connection being tried; built by openPlayback, replaced by the Connection carried in each
     * connect result, and reused by editDVRinfo's re-login retry.
     */
    var conn: Connection? = null

    /**
     * Creates the adapter on first use and reuses it afterwards; callers then reach it through the
     * dbAdapter field.
     */
    private fun getDBAdapterInstance(): DBAdapter {
        if (dbAdapter == null) {
            dbAdapter = DBAdapter(this)
        }
        return dbAdapter!!
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // The custom title feature must be requested before setContentView, and its layout can be
        // set only after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(R.layout.dummy_for_push_message)
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title)
    }

    /**
     * Login runs on every resume, so returning to this activity repeats the login and the push
     * lookup for the same intent.
     */
    override fun onResume() {
        super.onResume()
        val sequrinetLoginModule = SequrinetLoginModule(activity,
            object : SequrinetLoginModule.AfterLogin {
                override fun funcAfterLogin() {
                    // The push link is handled only once login has succeeded.
                    val intent = getIntent()
                    onRequest(intent)
                }

                override fun failToLogin() {
                    // Without login nothing can be fetched, so the dialog's OK button closes the
                    // activity.
                    AlertDialog.Builder(activity)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(getString(R.string.logout))
                        .setMessage(getString(R.string.logoutnetworkerror))
                        .setPositiveButton(getString(R.string.ok),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, arg1: Int) {
                                    activity?.finish()
                                }
                            })
                        .create().show()
                }
            })
        sequrinetLoginModule.sequrinetLogin()
    }

    /**
     * Accepts the launch when the action is ACTION_VIEW or equals the app's scheme string, or when
     * the data URI's scheme is that string; any other intent is ignored and the activity stays
     * open.
     */
    fun onRequest(intent: Intent) {
        var action: String?
        try {
            // The intent's action is read; should that throw, the scheme's name is taken instead.
            action = intent.getAction()
        } catch (e1: Exception) {
            action = getString(R.string.scheme)
        }

        val uri = intent.getData()
        val scheme = intent.getScheme()
        if (action == Intent.ACTION_VIEW || action == getString(R.string.scheme) ||
            scheme == getString(R.string.scheme)
        ) {
            // The intent must carry a data URI; getPushList requests nothing for a missing or
            // non-numeric msgidx.
            val parameter = uri!!
                .getQueryParameter("msgidx")
            // For example, a data URI carrying msgidx=42 requests push message 42.
            getPushList(parameter)
        }
    }

    /**
     * Sends the connection's name, MAC, host, camera index and ports to the server, and separately
     * writes them to the local device row. The request is enqueued asynchronously, so the database
     * update below runs at once, whatever the server answers.
     */
    fun editDVRinfo(con: Connection?) {
        val spref = activity!!.getSharedPreferences("PrefName",
            Activity.MODE_PRIVATE)
        val userToken = spref.getString("X-AUTH-TOKEN", "")!!
        val putUcgInfoService = retrofitManager.getRetrofitIpex().create(PutUcgInfo::class.java)
        putUcgInfoService.request(
                userToken,
                PutUcgInfoRequest(
                        con!!.dvrServerName,
                        con.mac,
                        1,
                        con.host,
                        con.sequrinetCamIdx,
                        con.httpPort,
                        con.rtspPort,
                        null,
                        null
                )
        ).enqueue(object : Callback<UcgInfoResponse> {
            override fun onResponse(call: Call<UcgInfoResponse>, response: Response<UcgInfoResponse>) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    val ucgInfoResponse = response.body()!!
                    // 401: the token has expired, log in again and retry
                    if (ucgInfoResponse.code == 401) {
                        val sequrinetLoginModule = SequrinetLoginModule(activity, object : SequrinetLoginModule.AfterLogin {
                                override fun funcAfterLogin() {
                                    // The retry uses the conn field, not the con argument; they
                                    // hold the same object when called from connectResultHandler.
                                    editDVRinfo(conn)
                                }

                                override fun failToLogin() {
                                    AlertDialog.Builder(activity)
                                            .setIcon(R.drawable.alert_dialog_icon)
                                            .setTitle(getString(R.string.logout))
                                            .setMessage(
                                                    getString(R.string.logoutnetworkerror)
                                            )
                                            .setPositiveButton(
                                                    getString(R.string.ok),
                                                    object :
                                                            DialogInterface.OnClickListener {
                                                        // Only closes the dialog; the server update is given
                                                        // up and the activity stays open.
                                                        override fun onClick(
                                                                di: DialogInterface,
                                                                arg1: Int
                                                        ) {
                                                        }
                                                    }
                                            ).create().show()
                                }
                            })
                        sequrinetLoginModule.sequrinetLogin()
                    }
                }
            }

            // Network failures are ignored; the local database update below still happens.
            override fun onFailure(call: Call<UcgInfoResponse>, t: Throwable) {

            }

        })

        getDBAdapterInstance()
        val mLoginId = spref.getString("SequriID", "")
        // The stored login ID is encrypted and is decoded before being written with the device
        // row.
        val id = ITX.DecryptBynaryToString(mLoginId)
        dbAdapter!!.open()
        dbAdapter!!.updateSequrinetDevice(
            con!!.dvrServerName, con.host,
            con.httpPort, con.rtspPort, con.userId, con.userPw,
            con.autoLogin, con.mac, id, con.sequrinetCamIdx
        )
        dbAdapter!!.close()
    }

    /**
     * Fetches one push message by index and then, through a second request for the user's devices,
     * resolves the camera to open. Each step that does not succeed, whether a non-200 HTTP status,
     * a body code other than 200, an empty data array, a JSON or read error, or no device with a
     * matching MAC, ends quietly without opening playback.
     */
    private fun getPushList(msgIdx: String?) {
        val spref = activity!!.getSharedPreferences("PrefName", Activity.MODE_PRIVATE)
        val userToken = spref.getString("X-AUTH-TOKEN", "none")!!
        // For example, "42" becomes 42, while "4a" returns here before any request.
        val msgIdxNumber = msgIdx?.toIntOrNull() ?: return

        val pushListService = retrofitManager.getRetrofitIpex().create(PushList::class.java)
        pushListService.request(
                userToken,
                PushListRequest(
                        null,
                        null,
                        msgIdxNumber
                )
        ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // The body is read as raw JSON because the server reports its own status
                        // in the code field, apart from the HTTP status.
                        val response = JSONObject(response.body()!!.string())
                        if (response.getInt("code") == 200) {
                            val jsonData = response.getJSONArray("data")
                            if (jsonData.length() > 0) {
                                // Only the first entry is used; its message field is itself a JSON
                                // string, parsed into result for the channel and the event time.
                                val dataObj = jsonData.getJSONObject(0)
                                val input = dataObj.getString("message")
                                val result = JSONObject(input)
                                val inRTSPurl = dataObj.getString("camUrl")
                                val inRTSPhttp = dataObj.getInt("camHttpPort")
                                val inRTSPrtsp = dataObj.getInt("camRtspPort")
                                val macaddr = dataObj.getString("camMacAddress")
                                val camIdx = dataObj.getInt("camIdx")

                                val textInputMode = dataObj.getString("camAdvanced")
                                var inputMode = textInputMode ?: "a"

                                // The channel is derived from the parsed message text, not from
                                // the data entry's fields.
                                val inRTSPch: Int = ConvertLogChannel().getLogChannel(result)
                                val inRTSPserverName = dataObj.getString("camName")
                                // unixtimestamp is in seconds; connectResultHandler converts it to
                                // milliseconds.
                                val inTimestamp = result.getInt("unixtimestamp")

                                val spref = activity!!.getSharedPreferences(
                                    "PrefName",
                                    Activity.MODE_PRIVATE
                                )
                                val userToken =
                                    spref.getString("X-AUTH-TOKEN", "")!!
                                // The stored user ID is encrypted and is decoded before the device
                                // request.
                                val userId =
                                    ITX.DecryptBynaryToString(spref.getString("SequriID", ""))

                                //Device Request
                                val service = retrofitManager.enqueueIpexLoginCheck()
                                // The second request returns the user's device list, which is
                                // searched by the push message's MAC address.
                                service.request(
                                        userToken,
                                        PostUcgInfoUserRequest(userId)
                                ).enqueue(object : Callback<PostUcgInfoUserResponse> {
                                    override fun onResponse(call: Call<PostUcgInfoUserResponse>, response: Response<PostUcgInfoUserResponse>) {
                                        if (response.code() == HttpURLConnection.HTTP_OK) {
                                            // The device list must contain an entry with the push
                                            // message's MAC address; otherwise nothing is opened.
                                            val deviceData = response.body()!!
                                                    .data.firstOrNull { it.camMacAddress == macaddr } ?: return

                                            // values missing from the push message are taken from the device data
                                            val ipAddr: String? = when {
                                                inRTSPurl.isNullOrEmpty() -> deviceData.url
                                                else -> inRTSPurl
                                            }
                                            // A port of -1 or 0 counts as missing; for example,
                                            // camHttpPort 0 with a device httpPort of 8080 gives
                                            // 8080, while 80 stays 80.
                                            val httpPort = when {
                                                inRTSPhttp == -1 || inRTSPhttp == 0 -> deviceData.httpPort
                                                else -> inRTSPhttp
                                            }
                                            val rtspPort = when {
                                                inRTSPrtsp == -1 || inRTSPrtsp == 0 -> deviceData.rtspPort
                                                else -> inRTSPrtsp
                                            }
                                            // openPlayback reads pushSSL to choose between http
                                            // and https, so it must be set before that call.
                                            ITX.pushSSL = deviceData.https
                                            ITX.swver = deviceData.contractNo
                                            openPlayback(macaddr, ipAddr, httpPort, rtspPort, inRTSPch, inTimestamp, inputMode, camIdx, inRTSPserverName)
                                        }
                                    }

                                    override fun onFailure(call: Call<PostUcgInfoUserResponse>, t: Throwable) {
                                        t.printStackTrace()
                                    }

                                })

                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            // Network failures of the push list request are ignored, leaving the activity open
            // with nothing started.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

            }

        })
    }

    /**
     * Builds the Connection for the pushed camera and starts connecting. Stored credentials,
     * auto-login and login option come from the local row for camera index camIdx; when no row is
     * found they stay null and 0.
     */
    fun openPlayback(
        mac: String,
        ipaddr: String?,
        httpPort: Int,
        rtspPort: Int,
        ch: Int,
        timestamp: Int,
        inputMode: String,
        camIdx: Int,
        dvrServerName: String,
    ) {
        var userId: String? = null
        var userPw: String? = null
        var autoLogin: Int = 0
        var loginOption: Int = 0
        getDBAdapterInstance()
        dbAdapter!!.open()
        // Columns 2 to 5 of the row are read as user ID, password, auto-login and login option.
        val cursor = dbAdapter!!.fetchSequrinetDevice(1L, camIdx)
        val requestPrefix = when {
            ITX.pushSSL -> "https"
            else -> "http"
        }
        if (cursor != null && cursor.moveToFirst()) {
            val tempUserId = cursor.getString(2)
            // stored credentials outside this length range are encrypted
            if (tempUserId.length < 1 || tempUserId.length > 19) {
                // For example, a stored ID of 32 characters is decrypted, while a 5-character ID
                // is used as stored; the password follows the same choice as the ID.
                userId = ITX.DecryptBynaryToString(cursor.getString(2))
                userPw = ITX.DecryptBynaryToString(cursor.getString(3))
            } else {
                userId = cursor.getString(2)
                userPw = cursor.getString(3)
            }
            autoLogin = cursor.getInt(4)
            loginOption = cursor.getInt(5)
            cursor.close()
        }
        dbAdapter!!.close()

        // The MAC is kept globally, and ch and timestamp on the activity, because
        // connectResultHandler reads them once the connection result arrives.
        ITX.macaddr = mac
        this.ch = ch
        this.timestamp = timestamp.toLong()

        // requestPrefix was chosen from ITX.pushSSL, which getPushList sets just before calling
        // openPlayback.
        conn = Connection(
            -1L,
            dvrServerName,
            ipaddr,
            httpPort,
            rtspPort,
            userId,
            userPw,
            autoLogin,
            loginOption,
            true,
            mac,
            camIdx,
            inputMode,
            requestPrefix
        )
        // Connecting is posted to pushMessageHandler rather than run inline; the handler ignores
        // the message's fields and uses conn, so conn must be assigned before this send.
        val message = Message.obtain()
        message.what = 0
        message.arg1 = ch
        message.obj = timestamp
        pushMessageHandler.sendMessage(message)
    }

    /**
     * Bound to the looper of the thread that constructs the activity. It registers
     * connectResultHandler with LoginModule before tryConnect, so the results come back to this
     * activity.
     */
    val pushMessageHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            LoginModule.getInstance()
                .setActivity_before_doConnect(activity, connectResultHandler)
            LoginModule.getInstance().tryConnect(conn)
        }
    }
    /**
     * Receives LoginModule's results; those carrying a Connection in obj replace conn with it.
     */
    var connectResultHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                LoginModule.CONNECT_SUCCESS // success
                -> {
                    conn = msg.obj as Connection
                    val itSuccessCon = Intent()
                    itSuccessCon.setClass(baseContext, PlaybackActivity::class.java)
                    itSuccessCon.putExtra("conn", conn)
                    itSuccessCon
                        .putExtra("selTime", (timestamp - 3) * 1000)
                    itSuccessCon.putExtra("chId", ch)
                    itSuccessCon.putExtra("back", PREV_STEP_PUSH_ACTIVITY)
                    itSuccessCon.putExtra("message", 0)
                    itSuccessCon.putExtra("IsSequrinet", conn!!.isSequrinet)
                    startActivity(itSuccessCon)
                }
                LoginModule.CONNECT_FAIL // fail
                -> {
                    conn = msg.obj as Connection
                    conn!!.setAutoLogin(1) // request auto login again
                    val retryLoginCallback = object : LoginFailConfirmDialog.RetryLogin {
                        override fun retryLogin() {
                            // Retrying needs both credentials; if either is null or empty, only a
                            // toast is shown and no connection is attempted.
                            if (conn!!.userId == null ||
                                conn!!.userPw == null ||
                                conn!!.userId == "" ||
                                conn!!.userPw == ""
                            ) {
                                Toast.makeText(
                                    activity,
                                    activity!!.getString(R.string.failtoconnect),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                /* Connection Module */
                                LoginModule.getInstance().doConnect(conn)
                            }
                        }

                        override fun failLogin() {
                            dialog?.dismiss()
                            finish()
                        }

                    }

                    // The dialog is prefilled with the connection's stored user ID and password.
                    dialog = LoginFailConfirmDialog(
                        activity,
                        activity!!.getString(R.string.failtologintitle),
                        activity!!.getString(R.string.failtologinmsg),
                        conn!!.userId,
                        conn!!.userPw,
                        retryLoginCallback
                    )
                    if (dialog != null && dialog!!.isShowing) {
                        dialog!!.dismiss()
                        finish()
                        return
                    }
                    dialog!!.show()
                }
                // The connection reported new system info, which is written to the server and to
                // the local database.
                ConnectionListFragment.MODIFY_DB_BY_P2P_GET_SYSTEM_INFO -> {
                    conn = msg.obj as Connection
                    editDVRinfo(conn)
                }
                LoginModule.CLOSE_ACTIVITY
                -> {
                    // Any open retry dialog is closed before the activity finishes.
                    if (dialog != null && dialog!!.isShowing) {
                        dialog!!.dismiss()
                    }
                    finish()
                }
            }
            // The activity finishes after a connect result, including right after starting
            // PlaybackActivity, but stays for the retry dialog of a failed login and for a device
            // info update, after which the connect result still comes.
            if (msg.what != LoginModule.CONNECT_FAIL && msg.what != ConnectionListFragment.MODIFY_DB_BY_P2P_GET_SYSTEM_INFO) finish()
        }
    }

    companion object {
        /**
         * Sent to PlaybackActivity as back, marking this screen as the previous step.
         */
        const val PREV_STEP_PUSH_ACTIVITY = 3
    }
}
