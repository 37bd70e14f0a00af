/*
 * Shows a paged list of push messages from the server and, when one is tapped, connects to the
 * camera it came from and opens playback at that moment. onResume loads page pageNo through
 * getPushList, and scrolling loads further pages, which are appended to the shared messageArray
 * behind notificationCenterAdapter. A tap reads the stored credentials for the device from
 * DBAdapter, asks the server for its device list, builds conn and hands it to LoginModule, whose
 * results come back as messages to connectionHandler. That handler offers a login retry, saves
 * changed device info through editDVRinfo, or starts PlaybackActivity using the timestamp and ch
 * set at tap time.
 */
package com.melsalix.nviewer.activities.push_message

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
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
import com.melsalix.nviewer.activities.util.EndlessScrollListener
import com.melsalix.nviewer.activities.util.LoginModule
import com.melsalix.nviewer.activities.util.SequrinetLoginModule
import com.melsalix.nviewer.connection.Connection
import com.melsalix.nviewer.connection.DBAdapter
import com.melsalix.nviewer.view.ConvertLogChannel
import com.melsalix.nviewer.view.LoginFailConfirmDialog
import java.io.IOException
import java.io.Serializable
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationCenterActivity : Activity() {
    /**
     * Unix-seconds string from the tapped message's "unixtimestamp". It is read only when
     * CONNECT_SUCCESS arrives, to compute the playback start time.
     */
    var timestamp: String? = null
    /**
     * Channel of the tapped message as returned by ConvertLogChannel. It is sent to playback as
     * "chId".
     */
    var ch = 0
    /**
     * Page passed to getPushList on each resume. Nothing shown changes it from 0, so later pages
     * come only from the scroll listener's page number.
     */
    private var pageNo = 0
    /**
     * One dialog field is shared by the first load, scroll loads and re-login retries. Every
     * response path dismisses whatever it holds.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Every message loaded so far, in server order. List positions index straight into it. Null
     * means nothing is loaded, and the next successful page replaces it and builds a new adapter.
     */
    var messageArray: JSONArray? = null
    private var dbAdapter: DBAdapter? = null
    var notificationCenterAdapter: NotificationCenterAdapter? = null
    val retrofitManager = RetrofitManager()
    /**
     * Connection being opened. It is set at tap time and replaced by the Connection carried in
     * each handler message.
     */
    var conn: Connection? = null

    /**
     * Created on first use and then reused. Callers open it before each query and close it
     * afterwards.
     */
    private val dbAdapterInstance: DBAdapter
        get() {
            if (dbAdapter == null) dbAdapter = DBAdapter(this)
            return dbAdapter!!
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, which would otherwise throw, and
        // setFeatureInt must run after it for the custom title layout to apply.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(R.layout.notificationcenter)
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title)
    }

    override fun onResume() {
        super.onResume()
        // A dialog is created only while the field is null. On later resumes the field still holds
        // the earlier, dismissed dialog, so no new spinner is shown here.
        if (progressDialog == null) {
            progressDialog =
                ProgressDialog.show(this, "Please wait", "please wait", false, true)
            if (progressDialog != null) progressDialog!!.setCanceledOnTouchOutside(false)
        }
        // onPause cleared messageArray, so this load takes the first-page branch in getPushList
        // and rebuilds the list with a fresh adapter instead of appending.
        getPushList(pageNo)
        findViewById<ImageButton>(R.id.custom_title_map_button).visibility = View.GONE
        findViewById<Button>(R.id.custom_title_back_button).visibility = View.VISIBLE
        // These listeners are set again on every resume, and each call replaces the previous
        // listener.
        findViewById<Button>(R.id.custom_title_back_button).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(arg0: View) {
                onBackPressed()
            }
        })
        findViewById<ListView>(R.id.event_message_list).setOnScrollListener(object :
            EndlessScrollListener() {
            // EndlessScrollListener supplies the page to fetch. A new dialog is shown only if the
            // current one is not showing, and getPushList then appends that page to messageArray.
            public override fun onLoadMore(_page: Int, totalItemsCount: Int) {
                if (!progressDialog!!.isShowing) progressDialog = ProgressDialog.show(
                    this@NotificationCenterActivity,
                    "Please wait",
                    "please wait",
                    false,
                    true
                )
                getPushList(_page)
            }
        })
        findViewById<ListView>(R.id.event_message_list).setOnItemClickListener(object :
            AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                // Position maps directly to messageArray because the adapter was built on that
                // same array. Any missing key or bad nested JSON throws JSONException, which is
                // caught below, and the tap then does nothing.
                try {
                    val itemObject = messageArray!!.get(position) as JSONObject
                    val strMessage = itemObject.getString("message")
                    // The "message" field is itself a JSON string. It is parsed again here so that
                    // unixtimestamp and the channel can be read from it later.
                    val entryMessageObject = JSONObject(strMessage)
                    val camUrl = itemObject.getString("camUrl")
                    val camHttpPort = itemObject.getInt("camHttpPort")
                    val camRtspPort = itemObject.getInt("camRtspPort")
                    val camMacAddress = itemObject.getString("camMacAddress")
                    val camIdx = itemObject.getInt("camIdx")
                    val camAdvanced = itemObject.getString("camAdvanced")
                    val advanced =
                        if (camAdvanced != null) camAdvanced else "a"
                    // The server name comes from the tapped row's view, not from the JSON. It
                    // becomes the Connection's display name.
                    val dvrServerName =
                        view.findViewById<TextView>(R.id.noticenter_servername)
                    // These defaults are never used when no stored row is found, because in that
                    // case no request is made and the tap does nothing.
                    var deviceType = -1
                    var userId = ""
                    var userPw = ""
                    var autoLogin = 0
                    val db = dbAdapterInstance
                    db.open()
                    // Looks up the stored device by camIdx. Columns 2 to 5 hold the ID, password,
                    // auto-login flag and device type.
                    val c = db.fetchSequrinetDevice(1, camIdx)
                    if (c != null && c.moveToFirst()) {
                        // Example: an 8-character ID is used as stored, while an empty or
                        // 20-plus-character value goes through the decode call along with the
                        // password.
                        if (c.getString(2).length in 1..19) { // 평문 저장 (디코딩 안함)
                            userId = c.getString(2)
                            userPw = c.getString(3)
                        } else { // 암호화 저장 (디코딩함)
                            userId = ITX.DecryptBynaryToString(c.getString(2))
                            userPw = ITX.DecryptBynaryToString(c.getString(3))
                        }
                        autoLogin = c.getInt(4)
                        deviceType = c.getInt(5)
                        c.close()
                        // The token and SequriID come from the same "PrefName" preferences that
                        // getPushList and editDVRinfo read.
                        val appSetting = getSharedPreferences("PrefName", 0)
                        val X_Auth_Token = appSetting.getString("X-AUTH-TOKEN", "")
                        val SequriID = appSetting.getString("SequriID", "")
                        val SecuriID_Normal = ITX.DecryptBynaryToString(SequriID)
                        val enqueueIpexLoginCheck = retrofitManager.enqueueIpexLoginCheck()
                        // The check runs asynchronously. Everything from here on happens in the
                        // callback, after db.close below has already run, so the callback never
                        // touches the database.
                        enqueueIpexLoginCheck.request(
                            X_Auth_Token!!,
                            PostUcgInfoUserRequest(SecuriID_Normal)
                        )
                            .enqueue(object : Callback<PostUcgInfoUserResponse> {
                                override fun onResponse(
                                    call: Call<PostUcgInfoUserResponse>,
                                    response: Response<PostUcgInfoUserResponse>
                                ) {
                                    if (response.code() == 200) {
                                        val data = response.body()!!.data
                                        // The server list is matched by MAC address. With no entry
                                        // for this MAC it ends here silently, as a non-200 does.
                                        val server = data.firstOrNull { it.camMacAddress == camMacAddress} ?: return
                                        val rtsp_port: Int;
                                        val http_port: Int;
                                        // A message port of 0 or -1 makes both ports come from the
                                        // server entry. Otherwise both message ports are used as
                                        // given, for example 8080 and 554.
                                        if (camHttpPort == 0 || camHttpPort == -1) {
                                            http_port = server.httpPort
                                            rtsp_port = server.rtspPort
                                        } else {
                                            http_port = camHttpPort
                                            rtsp_port = camRtspPort
                                        }
                                        // The message's camUrl wins unless it is null or empty. In
                                        // that case the host comes from the matched server entry.
                                        val host = if (!camUrl.isNullOrEmpty()) camUrl else server.url
                                        // These shared ITX fields are written before connecting,
                                        // so any code that reads them during this connection sees
                                        // this server's values.
                                        ITX.pushSSL = server.https
                                        ITX.swver = server.contractNo
                                        conn = Connection(
                                            0,
                                            dvrServerName.text.toString(),
                                            host,
                                            http_port,
                                            rtsp_port,
                                            userId,
                                            userPw,
                                            autoLogin,
                                            deviceType,
                                            true,
                                            camMacAddress,
                                            camIdx,
                                            advanced,
                                            ITX.DEFAULT_SSL
                                        )
                                    } else {
                                        return
                                    }
                                    // This is reached only on a 200 with a matching server.
                                    // timestamp and ch must be set before tryConnect, because
                                    // connectionHandler reads them when CONNECT_SUCCESS arrives.
                                    timestamp = entryMessageObject.getString("unixtimestamp")
                                    ch = ConvertLogChannel().getLogChannel(entryMessageObject)
                                    // The handler is registered before tryConnect, so the connect
                                    // result messages are delivered to this activity.
                                    LoginModule.getInstance()
                                        .setActivity_before_doConnect(this@NotificationCenterActivity, connectionHandler)
                                    LoginModule.getInstance().tryConnect(conn)
                                }

                                override fun onFailure(
                                    call: Call<PostUcgInfoUserResponse>,
                                    t: Throwable
                                ) {
                                    // A failed check is only logged. No dialog or toast is shown,
                                    // and the list stays as it was.
                                    t.printStackTrace()
                                }
                            })
                    }
                    // Closed right after the request is queued. The callback uses only values
                    // already copied out of the cursor.
                    db.close()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Fetches one page of push messages asynchronously and merges it into messageArray. The body
     * arrives as a raw ResponseBody and is parsed by hand. The HTTP status and the "code" field
     * inside the JSON are both checked, so a 200 HTTP reply can still carry an error code.
     */
    fun getPushList(_page: Int) {
        val appSetting = getSharedPreferences("PrefName", 0)
        val X_Auth_Token = appSetting.getString("X-AUTH-TOKEN", "none")
        val pushlist =
            retrofitManager.getRetrofitIpex().create(PushList::class.java)
        pushlist.request(X_Auth_Token!!, PushListRequest(_page, 100, null))
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // The dialog is dismissed first on any response, whether HTTP 200 or not, so
                    // the spinner ends as soon as the reply arrives.
                    if (progressDialog?.isShowing!!) {
                        progressDialog?.dismiss()
                    }
                    val code = response.code()
                    if (code == 200) {
                        try {
                            val responseData = response.body()!!.string()
                            val jsonObject = JSONObject(responseData)
                            val responseResult = jsonObject.getInt("code")
                            if (responseResult == 200) {
                                val retData: JSONArray
                                retData = jsonObject.getJSONArray("data")
                                // Append branch. For example, 100 loaded items plus a page of 40
                                // gives 140, and the existing adapter is told its data grew, so
                                // the scroll position is kept.
                                if (messageArray != null) {
                                    var idx = 0
                                    val arrLen: Int = retData.length()
                                    while (idx < arrLen) {
                                        if (messageArray != null) messageArray!!.put(retData[idx])
                                        idx++
                                    }
                                    notificationCenterAdapter!!.notifyDataSetChanged()
                                } else {
                                    // First-page branch. The returned array itself becomes
                                    // messageArray, so later pages are put onto this same object
                                    // that the new adapter was built with.
                                    messageArray = retData
                                    notificationCenterAdapter =
                                        NotificationCenterAdapter(this@NotificationCenterActivity, messageArray)
                                    findViewById<ListView>(R.id.event_message_list).adapter =
                                        notificationCenterAdapter
                                    findViewById<ListView>(R.id.event_message_list).invalidate()
                                }
                            } else if (responseResult == 401) {
                                // An expired token is renewed, then a new dialog is shown and the
                                // same page is requested again. Appending still works because
                                // messageArray is left untouched.
                                val reLoginUtil =
                                    SequrinetLoginModule(this@NotificationCenterActivity,
                                        object : SequrinetLoginModule.AfterLogin {
                                            override fun funcAfterLogin() {
                                                progressDialog = ProgressDialog.show(
                                                    this@NotificationCenterActivity,
                                                    "Please wait",
                                                    "please wait",
                                                    false,
                                                    true
                                                )
                                                getPushList(_page)
                                            }

                                            // When re-login fails, the only button closes the
                                            // activity.
                                            override fun failToLogin() {
                                                val builder =
                                                    AlertDialog.Builder(this@NotificationCenterActivity)
                                                builder.setIcon(R.drawable.alert_dialog_icon)
                                                builder.setTitle(getString(R.string.logout))
                                                builder.setMessage(getString(R.string.logoutnetworkerror))
                                                builder.setPositiveButton(
                                                    getString(R.string.ok)
                                                ) { arg0, arg1 ->
                                                    finish()
                                                }
                                                builder.create().show()
                                            }
                                        })
                                reLoginUtil.sequrinetLogin()
                            } else if (responseResult == 400) {
                                // Codes 400, 500 and 501 each get their own toast. The list is
                                // left unchanged and no retry is made.
                                Toast.makeText(
                                    this@NotificationCenterActivity,
                                    getString(R.string.parametererror),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else if (responseResult == 500) {
                                Toast.makeText(
                                    this@NotificationCenterActivity,
                                    getString(R.string.servererror),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else if (responseResult == 501) {
                                Toast.makeText(
                                    this@NotificationCenterActivity,
                                    getString(R.string.macaddrerror),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    this@NotificationCenterActivity,
                                    getString(R.string.networkerror),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: JSONException) {
                            // Parse and read errors are only logged. The dialog was already
                            // dismissed above, so the screen simply keeps its current list.
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        // A non-200 HTTP status skips the body entirely and shows the generic
                        // network error toast.
                        if (progressDialog != null) {
                            if (progressDialog!!.isShowing) {
                                progressDialog!!.dismiss()
                            }
                        }
                        Toast.makeText(
                            this@NotificationCenterActivity,
                            getString(R.string.networkerror),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // A transport failure gets the same dismiss and generic toast as a non-200
                    // status.
                    t.printStackTrace()
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing) {
                            progressDialog!!.dismiss()
                        }
                    }
                    Toast.makeText(
                        this@NotificationCenterActivity,
                        getString(R.string.networkerror),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    override fun onPause() {
        super.onPause()
        // Dropping the array makes the next loaded page take the first-page branch and install a
        // new adapter, instead of appending to stale data.
        messageArray = null
    }

    /**
     * Created with the no-argument constructor during activity construction, so messages run on
     * the main thread's looper and can safely touch views and dialogs.
     */
    val connectionHandler: Handler = object : Handler() {
        public override fun handleMessage(msg: Message) {
            when (msg.what) {
                // login failed: offer a retry
                LoginModule.CONNECT_FAIL -> {
                    // The failing Connection comes back in msg.obj. A retry reuses this same
                    // object with autoLogin set to 1.
                    conn = msg.obj as Connection
                    conn?.autoLogin = 1
                    val connFailedTitle =
                        getString(R.string.failtologintitle)
                    val connFailedMsg = getString(R.string.failtologinmsg)
                    val failToLoginDialog = LoginFailConfirmDialog(
                        this@NotificationCenterActivity,
                        connFailedTitle,
                        connFailedMsg,
                        conn!!.userId,
                        conn?.userPw,
                        object : LoginFailConfirmDialog.RetryLogin {
                            override fun retryLogin() {
                                // A retry calls doConnect only when both the ID and password are
                                // non-empty. Otherwise a toast is shown and no connection is
                                // attempted.
                                if (conn?.userId.isNullOrEmpty() || conn?.userPw.isNullOrEmpty()) Toast.makeText(this@NotificationCenterActivity, getString(
                                        R.string.failtoconnect
                                    ), Toast.LENGTH_SHORT
                                ).show() else LoginModule.getInstance().doConnect(conn)
                            }

                            // Declining the retry does nothing, so the user stays on the message
                            // list.
                            override fun failLogin() {}
                        })
                    failToLoginDialog.show()
                }
                // device info changed: store it
                ConnectionListFragment.MODIFY_DB_BY_P2P_GET_SYSTEM_INFO -> {
                    // The updated device details arrive as the message's Connection. editDVRinfo
                    // saves them both to the server and to the local database.
                    conn = msg.obj as Connection
                    editDVRinfo(conn)
                }
                // connected: open playback
                LoginModule.CONNECT_SUCCESS -> {
                    conn = msg.obj as Connection
                    val startPlayback = Intent()
                    startPlayback.setClass(baseContext, PlaybackActivity::class.java)
                    startPlayback.putExtra("conn", conn)
                    startPlayback.putExtra(
                        "selTime",
                        timestamp?.toLong()?.minus(3)?.times(1000) as? Serializable
                    )
                    startPlayback.putExtra(
                        "chId",
                        ch
                    )
                    startPlayback.putExtra(
                        "back",
                        PushMessageActivity.PREV_STEP_PUSH_ACTIVITY
                    )
                    startPlayback.putExtra("message", 0)
                    startPlayback.putExtra(
                        "IsSequrinet",
                        conn?.isSequrinet
                    )
                    startActivity(startPlayback)
                }
            }
        }
    }

    /**
     * Sends the device details from connection to the server and, without waiting for the reply,
     * writes the same details into the local database. The local write passes the mac, the decoded
     * SequriID and camIdx, so it happens even if the server request fails.
     */
    fun editDVRinfo(connection: Connection?) {
        val appSetting = getSharedPreferences("PrefName", 0)
        val xToken = appSetting.getString("X-AUTH-TOKEN", "")
        val putUcgInfo = retrofitManager.getRetrofitIpex().create(PutUcgInfo::class.java)
        putUcgInfo.request(
            xToken!!, PutUcgInfoRequest(
                connection!!.dvrServerName,
                connection.mac,
                1,
                connection.host,
                connection.sequrinetCamIdx,
                connection.httpPort,
                connection.rtspPort,
                null,
                null
            )
        ).enqueue(object : Callback<UcgInfoResponse>{
            override fun onResponse(
                call: Call<UcgInfoResponse>,
                response: Response<UcgInfoResponse>
            ) {
                if (response.code() == 200) {
                    val resData = response.body()
                    // Only a 401 inside an HTTP 200 reply is acted on. Any other code, and
                    // onFailure, is ignored silently.
                    if (resData!!.code == 401) {
                        val reLogin =
                            SequrinetLoginModule(
                                this@NotificationCenterActivity,
                                object : SequrinetLoginModule.AfterLogin {
                                    override fun funcAfterLogin() {
                                        // The retry passes the activity's conn field, not this
                                        // call's parameter. The two are the same object unless a
                                        // newer handler message has replaced conn in the meantime.
                                        editDVRinfo(conn)
                                    }

                                    override fun failToLogin() {
                                        val builder =
                                            AlertDialog.Builder(this@NotificationCenterActivity)
                                        builder.setIcon(R.drawable.alert_dialog_icon)
                                        builder.setTitle(getString(R.string.logout))
                                        builder.setMessage(getString(R.string.logoutnetworkerror))
                                        // Unlike the failed re-login in getPushList, pressing OK
                                        // here only dismisses the dialog and the activity stays
                                        // open.
                                        builder.setPositiveButton(
                                            getString(R.string.ok),
                                            NoOpOnClickListener
                                        )
                                        builder.create().show()
                                    }
                                })
                        reLogin.sequrinetLogin()
                    }
                }
            }
            override fun onFailure(call: Call<UcgInfoResponse>, t: Throwable) {}
        })
        // This runs immediately after the request is queued, so the local update never depends on
        // the server's answer.
        val SequriID = appSetting.getString("SequriID", "")
        val SecuriID_Normal = ITX.DecryptBynaryToString(SequriID)
        val db = dbAdapterInstance
        db.open()
        db.updateSequrinetDevice(
            connection.dvrServerName,
            connection.host,
            connection.httpPort,
            connection.rtspPort,
            connection.userId,
            connection.getUserPw(),
            connection.autoLogin,
            connection.mac,
            SecuriID_Normal,
            connection.getSequrinetCamIdx()
        )
        db.close()
    }

    /**
     * Shared listener with an empty body. The button press still dismisses the dialog, because
     * AlertDialog buttons dismiss it by default.
     */
    private object NoOpOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }
}
