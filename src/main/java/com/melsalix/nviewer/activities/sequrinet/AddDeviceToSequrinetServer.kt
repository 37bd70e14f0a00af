/*
 * A form screen for registering or editing a device, either as a recorder registered on a remote
 * server or as a camera stored only in the local database. onCreate wires the toggle buttons, the
 * QR scan button and the save button. onResume fills the fields from intent extras according to
 * the mode in the "funcNum" extra. A save for a camera is validated and written straight to
 * DBAdapter. A save for a recorder goes through updateDeviceInformation, which may first go
 * through tryRenewMacAddress, and on success writes the database and ITX.serverList before
 * finishing. QR results arrive in onActivityResult, and a 401 reply triggers a fresh login
 * followed by another updateDeviceInformation call.
 */
package com.melsalix.nviewer.activities.sequrinet

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ToggleButton

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.dorvero.bigbrother.common.ITX
import com.dorvero.bigbrother.common.Validator
import com.melsalix.httpapi.body.ipex.PostUcgInfoRequest
import com.melsalix.httpapi.body.ipex.PutUcgInfoRequest
import com.melsalix.httpapi.body.ipex.UcgInfoResponse
import com.melsalix.httpapi.retrofit.PostUcgInfoString
import com.melsalix.httpapi.retrofit.PutUcgInfo
import com.melsalix.httpapi.retrofit.RetrofitManager
import com.melsalix.httpapi.utils.StringResponseParser
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.ActivityEx
import com.melsalix.nviewer.activities.connection_list.ServerInfo
import com.melsalix.nviewer.activities.util.CheckPermissionDialog
import com.melsalix.nviewer.activities.util.SequrinetLoginModule
import com.melsalix.nviewer.connection.DBAdapter
import com.melsalix.utils.MyNetUtils

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * State shared across callbacks lives here: the progress dialog, the current URL scheme for the
 * MAC lookup, the Retrofit manager and a lazily built database adapter.
 */
class AddDeviceToSequrinetServer : ActivityEx() {
    /**
     * Built anew in every onResume, so it is null before the first resume. tryRenewMacAddress
     * dereferences it with !!, while the other callers use safe calls.
     */
    var pgd : ProgressDialog? = null
    /**
     * Scheme used by tryRenewMacAddress. Each save click resets it to ITX.DEFAULT_SSL, and a
     * failed lookup switches it to "https" before retrying.
     */
    private var ssl = ITX.DEFAULT_SSL
    private val retrofitManager = RetrofitManager()
    private var dbAdapter : DBAdapter? = null
    /**
     * The adapter is created on first use and reused after that; each caller opens it before use
     * and closes it afterwards.
     */
    private fun getDBAdapter(): DBAdapter {
        if (dbAdapter == null){
            dbAdapter = DBAdapter(this)
        }
        return dbAdapter!!
    }
    /**
     * The first three values are compared with the "funcNum" extra to pick the mode.
     * CAMERA_PERMISSION is the request code that links the permission request to
     * onRequestPermissionsResult.
     */
    companion object {
        private const val ADD_SERVER_SEQURINET = 103
        private const val EDIT_SERVER_SEQURINET = 104
        private const val ADD_SERVER_BY_QR_CODE = 108
        private const val CAMERA_PERMISSION = 1000
    }
    /**
     * Shown when the re-login after a 401 fails; the OK button only dismisses the dialog.
     */
    private fun showLoginFailDialog(){
        AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(getString(R.string.failtologintitle))
            .setMessage(getString(R.string.failtoconnect))
            .setPositiveButton("Ok") { _, _ ->

            }
            .create().show()
    }
    /**
     * After a successful login the whole registration is rerun through updateDeviceInformation,
     * which reads the form again, so the retry uses whatever the fields hold at that moment.
     */
    private fun loginBySequrinetLoginModule(){
        SequrinetLoginModule(this, object: SequrinetLoginModule.AfterLogin{
            override fun funcAfterLogin() {
                updateDeviceInformation()
            }
            override fun failToLogin() {
                showLoginFailDialog()
            }
        }).sequrinetLogin()
    }
    /**
     * Opens and closes the adapter around a single insert, so no connection stays open between
     * calls.
     */
    private fun addSequrinetDeviceToDb(
        macAddress: String,
        userId: String,
        userPw: String,
        autoLogin: Int,
        idx: Int,
        deviceName: String,
        sequrinetId: String
    ) {
        val dbAdapter = getDBAdapter()
        dbAdapter.open()
        dbAdapter.addSequrinetDevice(macAddress, userId, userPw, autoLogin, idx, deviceName,sequrinetId )
        dbAdapter.close()
    }
    /**
     * When the extra is missing the mode falls back to ADD_SERVER_SEQURINET, which is 103 and
     * selects the POST path in updateDeviceInformation.
     */
    private fun fetchAddDeviceMode() = intent.getIntExtra("funcNum", ADD_SERVER_SEQURINET)
    /**
     * Returns an empty string when no token is stored, and the request is still sent with it.
     */
    private fun fetchAuthTokenFromSharedPreferences() = getSharedPreferences("PrefName", MODE_PRIVATE).getString("X-AUTH-TOKEN", "") ?: ""
    /**
     * Returns the stored value, or "1" when nothing is stored. Both callers pass the result
     * through ITX.DecryptBynaryToString before saving it.
     */
    private fun fetchSequrinetIdFromSharedPreferences() = getSharedPreferences("PrefName", MODE_PRIVATE).getString("SequriID", "1")
    /**
     * Receives the "code" field from the response body, not the HTTP status. For example, 501
     * shows the MAC address error and 504 (the fallback used when the body is null) lands in the
     * network error case.
     */
    private fun handleHttpStatusCode(httpStatusCode: Int){
        when(httpStatusCode){
            400 -> showShortToastMessage(getString(R.string.parametererror))
            401 -> loginBySequrinetLoginModule()
            500 -> showShortToastMessage(getString(R.string.servererror))
            501 -> showShortToastMessage(getString(R.string.macaddrerror))
            else -> showShortToastMessage(getString(R.string.networkerror))
        }
    }
    /**
     * Checked state and white text go together, so a selected button always reads as selected.
     */
    private fun selectButton(button: ToggleButton) : ToggleButton{
        button.isChecked = true
        button.setTextColor(Color.WHITE)
        return button
    }
    /**
     * Applies the unchecked state and the dimmed text colour used for inactive toggles.
     */
    private fun unselectButton(button: ToggleButton) : ToggleButton{
        button.isChecked = false
        button.setTextColor(Color.parseColor("#555D69"))
        return button
    }
    /**
     * Choosing camera forces the DDNS connect type and hides the connect-type row. Choosing
     * recorder shows that row and keeps the connect type already chosen.
     */
    private fun selectDeviceType(of: ToggleButton){
        val buttonToSelect : ToggleButton
        val buttonToUnselect : ToggleButton
        val layoutSelect : LinearLayout
        val connectTypeVisibility : Int
        // The pressed button is identified by comparing its view id with the camera toggle's id;
        // any other button is treated as the recorder.
        if (of.id == findViewById<ToggleButton>(R.id.sequrinet_device_type_camera).id){
            buttonToSelect = findViewById(R.id.sequrinet_device_ddns)
            selectConnectType(buttonToSelect)
            buttonToUnselect = findViewById(R.id.sequrinet_device_type_recorder)
            connectTypeVisibility = View.GONE
        }
        else{
            buttonToUnselect = findViewById(R.id.sequrinet_device_type_camera)
            connectTypeVisibility = View.VISIBLE
        }
        layoutSelect = findViewById(R.id.layout_connect_type)
        layoutSelect.visibility = connectTypeVisibility
        selectButton(of)
        unselectButton(buttonToUnselect)
    }
    /**
     * Keeps exactly one of the MAC and DDNS toggles checked and exactly one of their two input
     * layouts visible.
     */
    private fun selectConnectType(of: ToggleButton){
        val buttonToSelect : ToggleButton
        val buttonToUnselect : ToggleButton
        val layoutSelect : LinearLayout
        val layoutUnselect : LinearLayout

        if(of.id == (findViewById<ToggleButton>(R.id.sequrinet_device_ddns)).id){
            buttonToSelect = of
            buttonToUnselect = findViewById(R.id.sequrinet_device_mac)
            layoutSelect = findViewById(R.id.layout_connect_by_ddns_address)
            layoutUnselect = findViewById(R.id.layout_connect_by_mac_address)
        }
        else{
            buttonToSelect = of
            buttonToUnselect = findViewById(R.id.sequrinet_device_ddns)
            layoutSelect = findViewById(R.id.layout_connect_by_mac_address)
            layoutUnselect = findViewById(R.id.layout_connect_by_ddns_address)
        }
        selectButton(buttonToSelect)
        unselectButton(buttonToUnselect)
        layoutSelect.visibility = View.VISIBLE
        layoutUnselect.visibility = View.GONE
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView; the custom title
        // layout can only be set after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(R.layout.add_connection_to_sequrinet)
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title)
        // The defaults are recorder and MAC. Setting isChecked here does not recolour the buttons,
        // so onResume applies the matching colours and layouts.
        findViewById<ToggleButton>(R.id.sequrinet_device_mac).isChecked = true
        findViewById<ToggleButton>(R.id.sequrinet_device_type_recorder).isChecked = true
        // A ToggleButton flips its own state on click, but the handler then calls selectButton on
        // it. Tapping the already selected option therefore leaves it selected.
        attachClickListenerTo<View>(com.nviewer.sequrinet.R.id.sequrinet_device_type_recorder, fun (_: View){
            selectDeviceType(findViewById(R.id.sequrinet_device_type_recorder))
        })
        attachClickListenerTo<View>(com.nviewer.sequrinet.R.id.sequrinet_device_type_camera, fun (_: View){
            selectDeviceType(findViewById(R.id.sequrinet_device_type_camera))
        })
        attachClickListenerTo<View>(com.nviewer.sequrinet.R.id.sequrinet_device_mac, fun(v: View){
            selectConnectType(v as ToggleButton)
        })
        attachClickListenerTo<View>(com.nviewer.sequrinet.R.id.sequrinet_device_ddns, fun(v: View){
            selectConnectType(v as ToggleButton)
        })
        // A checked box hides the DDNS address block; an unchecked box shows it again with a 1200
        // ms fade-in. onResume hides this checkbox in every mode.
        attachClickListenerTo<View>(com.nviewer.sequrinet.R.id.chk_manually, fun(_: View){
            if (findViewById<CheckBox>(R.id.chk_manually).isChecked)
                findViewById<LinearLayout>(R.id.layout_connect_by_ddns_address).visibility = View.GONE
            else {
                findViewById<LinearLayout>(R.id.layout_connect_by_ddns_address).visibility = View.VISIBLE
                val anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
                anim.duration = 1200
                findViewById<LinearLayout>(R.id.layout_connect_by_ddns_address).startAnimation(anim)
            }
        })
        // Runtime camera permission applies only above API 22. When the permission is missing, an
        // explanation dialog is shown first, and its proceed button requests the permission;
        // onRequestPermissionsResult then starts the scan. The scan result comes back under
        // request code 3008.
        attachClickListenerTo<View>(R.id.conn_add_by_qrcode_for_sequrinet, fun(_: View){
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    CheckPermissionDialog(this,
                        CAMERA_PERMISSION,
                        getString(R.string.qr_permission_title),
                        getString(R.string.qr_permission_msg),
                        object: CheckPermissionDialog.TryCheckPermission{
                            override fun proceed() {
                                ActivityCompat.requestPermissions(this@AddDeviceToSequrinetServer,
                                    arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION)
                            }
                            override fun back() { }
                        }).show()
                else {
                    // The scanner is started through an implicit intent action, and the mode extra
                    // limits it to QR codes.
                    val intent = Intent("com.melsalix.zxing.client.android.SCAN")
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE")
                    startActivityForResult(intent, 3008)
                }
            }
            else {
                val intent = Intent("com.melsalix.zxing.client.android.SCAN")
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE")
                startActivityForResult(intent, 3008)
            }
        })
        // Resetting ssl makes every save start its MAC lookup with the default scheme. Recorder
        // with DDNS looks up the MAC first, recorder with MAC registers directly, and camera is
        // validated and saved locally without any network call.
        attachClickListenerTo<View>(R.id.save_add_sequrinet_server, fun(_: View){
            ssl = ITX.DEFAULT_SSL
            if (findViewById<ToggleButton>(R.id.sequrinet_device_type_recorder).isChecked){
                if (findViewById<ToggleButton>(R.id.sequrinet_device_ddns).isChecked)
                    tryRenewMacAddress()
                else{
                    updateDeviceInformation()
                }
            }
            else{
                val userId = findViewById<EditText>(R.id.user_id_for_sequrinet).text.toString()
                val userPw = findViewById<EditText>(R.id.user_pw_for_sequrinet).text.toString()
                var host = findViewById<EditText>(R.id.device_ip_address).text.toString()
                val httpStr = findViewById<EditText>(R.id.device_http_port).text.toString()
                val rtspStr = findViewById<EditText>(R.id.device_rtsp_port).text.toString()
                val name = findViewById<EditText>(R.id.sequrinet_device_name).text.toString()

                // A blank port becomes Int.MIN_VALUE so that it fails the "> 0" check and produces
                // the matching port error message.
                val http = if(Validator.isBlankOrNull(httpStr))
                    Int.MIN_VALUE
                else
                    httpStr.toInt()

                val rtsp = if(Validator.isBlankOrNull(rtspStr))
                    Int.MIN_VALUE
                else
                    rtspStr.toInt()

                val autologin = if (findViewById<CheckBox>(R.id.is_auto_login_to_device).isChecked) 1 else 0

                if (host.contains("http://") || host.contains("https://")){
                    val idx: Int = host.indexOf("//") + 2
                    host = host.substring(idx)
                }

                // IPv6 literals are put in brackets, and link-local ones also get a suffix from
                // convertHostForIpv6, so they can sit in front of a port.
                if(Validator.isIpv6(host))
                {
                    host = convertHostForIpv6(host)
                }
                var errorMessage = ""
                val dbAdapter: DBAdapter = getDBAdapter()
                dbAdapter.open()
                // Any row returned for this name marks a duplicate; a null cursor counts as zero
                // rows.
                val c : Cursor? = dbAdapter.fetchLocalDevice(name)
                // canAdd and the error chain below test the same conditions. Errors are reported
                // in the order name, duplicate, HTTP port, RTSP port; for example, the name "Gate"
                // with HTTP port 0 gives the HTTP port error.
                val canAdd : Boolean = !Validator.isBlankOrNull(name)
                        && (c?.count ?: 0) <= 0
                        && http > 0 && http <= 65535
                        && rtsp > 0 && rtsp <= 65535

                if (Validator.isBlankOrNull(name))
                    errorMessage = getString(R.string.add_dvr_err_servername)
                else if ((c?.count ?: 0) > 0)
                    errorMessage = "'$name' " + getString(R.string.add_dvr_err_serverexist)
                else if (http <= 0)
                    errorMessage = getString(R.string.add_dvr_err_httpport)
                else if (http > 65535)
                    errorMessage = http.toString() + getString(R.string.add_dvr_err_httpabalable)
                else if (rtsp <= 0)
                    errorMessage = getString(R.string.add_dvr_err_rtsport)
                else if (rtsp > 65535)
                    errorMessage = rtsp.toString() + getString(R.string.add_dvr_err_rtspabalable)

                // The cursor and the adapter are closed before the adapter is reopened for the
                // insert.
                c?.close()
                dbAdapter.close()

                if (canAdd){
                    dbAdapter.open()
                    dbAdapter.addLocalDevice(name, host, http, rtsp, userId, userPw, autologin, 4, null, null, -1)
                    dbAdapter.close()
                    // The screen closes only after a successful insert; any failure keeps the form
                    // open and shows the toast.
                    finish()
                }
                else{
                    showShortToastMessage(errorMessage)
                }
            }
        })
    }

    /**
     * onActivityResult runs before onResume. Values a QR scan writes into the intent extras are
     * therefore reapplied here in the QR and edit modes, while the plain add mode keeps whatever
     * the fields already hold.
     */
    override fun onResume() {
        super.onResume()
        window.findViewById<View>(com.nviewer.sequrinet.R.id.custom_title_map_button).visibility = View.GONE
        val addDeviceMode = fetchAddDeviceMode()
        val url = intent.getStringExtra("url")
        // Missing port extras default to 0, which the edit and QR branches write into the fields
        // as "0".
        val rtspPort = intent.getIntExtra("rtspport", 0)
        val httpPort = intent.getIntExtra("httpport", 0)
        val serverName = intent.getStringExtra("serverName")
        val userId = intent.getStringExtra("userId")
        val userPw = intent.getStringExtra("userPw")
        val macAddress = intent.getStringExtra("mac")
        val autoLogin = intent.getIntExtra("autologin", 0)
        // Edit mode fills every field from the extras, QR mode fills only the address and ports,
        // and any other mode leaves the fields untouched.
        when(addDeviceMode){
            EDIT_SERVER_SEQURINET -> {
                findViewById<EditText>(R.id.sequrinet_device_name).setText(serverName)
                findViewById<EditText>(R.id.sequrinet_device_mac_address).setText(macAddress)
                findViewById<EditText>(R.id.user_id_for_sequrinet).setText(userId)
                findViewById<EditText>(R.id.user_pw_for_sequrinet).setText(userPw)
                findViewById<EditText>(R.id.device_ip_address).setText(url)
                findViewById<EditText>(R.id.device_rtsp_port).setText(rtspPort.toString())
                findViewById<EditText>(R.id.device_http_port).setText(httpPort.toString())
                findViewById<CheckBox>(R.id.is_auto_login_to_device).isChecked = (autoLogin == 1)
                findViewById<CheckBox>(R.id.chk_manually).visibility = View.GONE
            }
            ADD_SERVER_BY_QR_CODE ->{
                findViewById<EditText>(R.id.device_ip_address).setText(url)
                findViewById<EditText>(R.id.sequrinet_device_mac_address).setText(macAddress)
                findViewById<EditText>(R.id.device_rtsp_port).setText(rtspPort.toString())
                findViewById<EditText>(R.id.device_http_port).setText(httpPort.toString())
            }
        }
        // Runs after the mode branch, so the manual checkbox is hidden in every mode.
        findViewById<CheckBox>(R.id.chk_manually).visibility = View.GONE

        // These blocks re-sync the text colours and layouts with the checked states set
        // programmatically in onCreate or by earlier clicks.
        if (findViewById<ToggleButton>(R.id.sequrinet_device_type_recorder).isChecked)
            findViewById<ToggleButton>(R.id.sequrinet_device_type_recorder).setTextColor(Color.WHITE)

        if (findViewById<ToggleButton>(R.id.sequrinet_device_type_camera).isChecked)
            findViewById<ToggleButton>(R.id.sequrinet_device_type_camera).setTextColor(Color.WHITE)

        if (findViewById<ToggleButton>(R.id.sequrinet_device_mac).isChecked){
            findViewById<ToggleButton>(R.id.sequrinet_device_mac).setTextColor(Color.WHITE)
            findViewById<LinearLayout>(R.id.layout_connect_by_mac_address).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_connect_by_ddns_address).visibility = View.GONE
        }

        if (findViewById<ToggleButton>(R.id.sequrinet_device_ddns).isChecked){
            findViewById<ToggleButton>(R.id.sequrinet_device_ddns).setTextColor(Color.WHITE)
            findViewById<LinearLayout>(R.id.layout_connect_by_mac_address).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_connect_by_ddns_address).visibility = View.VISIBLE
        }

        // A new dialog is built on each resume; setCancelable(true) lets the back key dismiss it
        // while a request is running.
        pgd = ProgressDialog(this)
        pgd?.setMessage("Please wait")
        pgd?.setCancelable(true)

        // The screen closes on finger release, and returning false leaves the event unconsumed so
        // the button's normal touch handling still runs.
        findViewById<Button>(R.id.cancel_add_sequrinet_server).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP)
                finish()
            false
        }

        // Starts the looping hint animation on the QR finger icon.
        displayFingerIconToQrCode()
    }

    private fun tryRenewMacAddress(){
        val id = findViewById<EditText>(R.id.user_id_for_sequrinet).text.toString()
        val pw = findViewById<EditText>(R.id.user_pw_for_sequrinet).text.toString()
        var host = findViewById<EditText>(R.id.device_ip_address).text.toString()
        if(Validator.isIpv6(host))
        {
            host = convertHostForIpv6(host)
        }
        val http = findViewById<EditText>(R.id.device_http_port).text.toString().toIntOrNull() ?: -1
        val rtsp = findViewById<EditText>(R.id.device_rtsp_port).text.toString().toIntOrNull() ?: -1
        if (host.isNotEmpty() && id.isNotEmpty() && pw.isNotEmpty() && http >= 0 && http <= 65535 && rtsp >= 0 && rtsp <= 65535){
            // Showing a dialog on an activity that is finishing would fail, so the dialog is
            // skipped in that case.
            if (!isFinishing)
                pgd!!.show()

            retrofitManager.enqueueSystemManage("$ssl://$host:$http", id, pw, object : Callback<String>{
                override fun onFailure(call: Call<String>, t: Throwable) {
                    // Retry once over https when the default scheme fails
                    if (ssl == ITX.DEFAULT_SSL){
                        ssl = "https"
                        pgd?.dismiss()
                        // The recursive call reads the form again. Because ssl now differs from
                        // the default, a second failure skips this branch and shows the
                        // connect-failure toast.
                        tryRenewMacAddress()
                        return
                    }
                    pgd?.dismiss()
                    showShortToastMessage(getString(R.string.failtoconnect))
                }

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // When the reply has no "macaddr" key, the MAC field is emptied, and
                    // updateDeviceInformation then rejects it with the MAC error because it is
                    // shorter than 12 characters.
                    val params: Map<String, String> = StringResponseParser.parseStringBodyToMap(response.body())
                    val macaddr = params["macaddr"]
                    findViewById<EditText>(R.id.sequrinet_device_mac_address).setText(macaddr)
                    updateDeviceInformation()
                    pgd?.dismiss()
                }

            })
        }
        else if(host.isEmpty() || id.isEmpty() || pw.isEmpty() )
            showShortToastMessage(getText(R.string.parametererror).toString())
        else if (http < 0 || http > 65535)
            showShortToastMessage(http.toString() + getString(R.string.add_dvr_err_httpabalable))
        else
            showShortToastMessage(rtsp.toString() + getString(R.string.add_dvr_err_rtspabalable))

    }

    /**
     * Once the permission is granted the scan starts straight away; a refusal is only logged and
     * the form stays as it is.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == CAMERA_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                val intent = Intent("com.melsalix.zxing.client.android.SCAN")
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE")
                startActivityForResult(intent, 3008)
            }
            else
                Log.e("QRCODE", "Permission error")
        }
    }

    /**
     * The finger icon fades in while moving from 10% below its position to 30% above it over 2500
     * ms. onAnimationEnd calls this method again, so the hint repeats for as long as the animation
     * keeps ending.
     */
    private fun displayFingerIconToQrCode(){
        val tapFinger = findViewById<ImageView>(R.id.finger)
        val fadein = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        var updown: TranslateAnimation? = null

        val animationSet = AnimationSet(true)
        fadein.duration = 2500
        animationSet.addAnimation(fadein)
        updown = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f,
            Animation.RELATIVE_TO_SELF,  0.1f, Animation.RELATIVE_TO_SELF, -0.3f)
        updown.duration = 2500
        animationSet.addAnimation(updown)
        animationSet.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationRepeat(animation: Animation?) { }

            override fun onAnimationEnd(animation: Animation?) {
                // Restart to loop the hint animation
                displayFingerIconToQrCode()
            }
            override fun onAnimationStart(animation: Animation?) { }

        })
        tapFinger.startAnimation(animationSet)
    }

    /**
     * Validates the form and registers the device remotely: the QR and add modes POST a new entry,
     * and edit mode PUTs an update for the entry named by the "idx" extra. A MAC needs at least 12
     * characters and both ports must lie between 0 and 65535.
     */
    private fun updateDeviceInformation() {
        val deviceName = findViewById<EditText>(R.id.sequrinet_device_name).text.toString()
        val deviceMacAddress =
            findViewById<EditText>(R.id.sequrinet_device_mac_address).text.toString()
        val userId =
            findViewById<EditText>(R.id.user_id_for_sequrinet).text.toString()
        val userPw =
            findViewById<EditText>(R.id.user_pw_for_sequrinet).text.toString()
        val ipv6OrDomain =
            findViewById<EditText>(R.id.device_ip_address).text.toString()
        val http =
            findViewById<EditText>(R.id.device_http_port).text.toString().toIntOrNull() ?: -1
        val rtsp =
            findViewById<EditText>(R.id.device_rtsp_port).text.toString().toIntOrNull() ?: -1
        val isAutoLoginToDevice =
            if (findViewById<CheckBox>(R.id.is_auto_login_to_device).isChecked) 1 else 0
        val revertIdx =
            intent.getIntExtra("idx", 0)
        if (deviceName.isNotEmpty() && userId.isNotEmpty() && userPw.isNotEmpty()
            && deviceMacAddress.length >= 12 && http >= 0 && http <= 65535
            && rtsp >= 0 && rtsp <= 65535
        ) {
            pgd?.show()
            when (fetchAddDeviceMode()) {
                ADD_SERVER_BY_QR_CODE, ADD_SERVER_SEQURINET-> {
                    val xAuthToken =
                        fetchAuthTokenFromSharedPreferences()
                    val postUcgInfo = retrofitManager.retrofitIpex
                        .create(PostUcgInfoString::class.java)
                    // The checkbox state becomes a one-letter connection flag in the request: "m"
                    // when checked and "a" when unchecked.
                    val connectionWay = if (findViewById<CheckBox>(R.id.chk_manually).isChecked)
                            "m"
                        else "a"
                    postUcgInfo.request(
                        xAuthToken, PostUcgInfoRequest(
                            deviceName,
                            deviceMacAddress,
                            1,
                            ipv6OrDomain,
                            http,
                            rtsp,
                            true,
                            connectionWay
                        )
                    ).enqueue(object : Callback<ResponseBody?> {
                        override fun onResponse(
                            call: Call<ResponseBody?>,
                            response: Response<ResponseBody?>
                        ) {
                            pgd?.dismiss()
                            // Retrofit returns a null body for non-2xx replies, so this fallback
                            // JSON makes such replies parse to code 504, which
                            // handleHttpStatusCode turns into the network error toast. The body
                            // can be read only once, so the same string is reused for Gson.
                            val bodyStr = response.body()?.string() ?: "{\"code\":\"504\"}"
                            val code = JSONObject(bodyStr).getInt("code")
                            // Both the HTTP status and the body's code must be 200. An HTTP 200
                            // whose body carries code 401 therefore still triggers a re-login
                            // through handleHttpStatusCode.
                            if (response.code() == 200 && code == 200) {
                                val data = Gson().fromJson(bodyStr, UcgInfoResponse::class.java).data
                                // The stored Sequrinet id is decrypted before being saved with the
                                // new device, as in the edit path.
                                val sequriId = ITX.DecryptBynaryToString(fetchSequrinetIdFromSharedPreferences())
                                // The database row stores the camera index and name returned by
                                // the server, not the name typed into the form.
                                addSequrinetDeviceToDb(
                                    deviceMacAddress, userId, userPw,
                                    isAutoLoginToDevice,
                                    data.camIdx,
                                    data.camName,
                                    sequriId
                                )
                                // New entries get a negative temporary id
                                val temporaryId = -1*ITX.serverList.size - 1
                                // With three entries already in the list the new id is -1 * 3 - 1
                                // = -4. The in-memory entry uses the server's URL, local ports,
                                // contract number and https flag.
                                ITX.serverList.add(
                                    ServerInfo(temporaryId.toLong(),
                                        deviceName,
                                        null,
                                        true,
                                        deviceMacAddress,
                                        userId,
                                        userPw,
                                        revertIdx,
                                        data.url,
                                        data.localHttpPort,
                                        data.localRtspPort,
                                        isAutoLoginToDevice, 0, "m", data.contractNo, data.https)
                                )
                                finish()
                            } else{
                                handleHttpStatusCode(code)
                            }
                        }

                        override fun onFailure(
                            call: Call<ResponseBody?>,
                            t: Throwable
                        ) {
                            // Reached on transport errors such as a timeout or refused connection,
                            // never on an HTTP error status.
                            t.printStackTrace()
                            pgd?.dismiss()
                            showShortToastMessage(
                                getString(R.string.networkerror)
                            )
                        }
                    })
                }
                EDIT_SERVER_SEQURINET ->{
                    val xAuthToken =
                        fetchAuthTokenFromSharedPreferences()
                    val info = retrofitManager.retrofitIpex
                        .create(PutUcgInfo::class.java)
                    val connectionWay = if (findViewById<CheckBox>(R.id.chk_manually).isChecked)
                        "a"
                    else "m"
                    info.request(xAuthToken,
                        PutUcgInfoRequest(deviceName, deviceMacAddress,1,
                            ipv6OrDomain, revertIdx, http, rtsp, true, connectionWay))
                        .enqueue(object: Callback<UcgInfoResponse>{
                            override fun onResponse(call: Call<UcgInfoResponse>, response: Response<UcgInfoResponse>) {
                                pgd?.dismiss()
                                // Only an HTTP 200 reaches the body code; any other status goes
                                // straight to the network error toast.
                                if (response.code() == 200){
                                    val code = response.body()?.code
                                    val data = response.body()?.data
                                    when (code) {
                                        200 -> {
                                            val dbAdapter = getDBAdapter()
                                            dbAdapter.open()
                                            val sequrinetId = ITX.DecryptBynaryToString(fetchSequrinetIdFromSharedPreferences())
                                            // Two updateSequrinetDevice overloads run while the
                                            // adapter is open: the first with the server's URL,
                                            // ports and camera index, the second with the
                                            // credentials, auto-login flag and the "idx" extra.
                                            dbAdapter.updateSequrinetDevice(
                                                deviceName, data?.url ?: "",
                                                data?.localHttpPort ?: 0,
                                                data?.localRtspPort ?: 0,
                                                userId, userPw,
                                                if (findViewById<CheckBox>(R.id.is_auto_login_to_device).isChecked) 1 else 0,
                                                deviceMacAddress, sequrinetId,
                                                data?.camIdx ?: -1
                                            )
                                            showShortToastMessage(getString(R.string.ipex_registered))
                                            dbAdapter.updateSequrinetDevice(deviceMacAddress, userId, userPw,
                                                isAutoLoginToDevice, intent.getIntExtra("idx", 0))
                                            dbAdapter.close()
                                            // Every list entry whose idx equals the "idx" extra is
                                            // replaced; for example, a match at position 2 gets id
                                            // -2. The address stored here is the typed
                                            // ipv6OrDomain, while the ports come from the server.
                                            ITX.serverList
                                                .apply {
                                                    for (i in indices) {
                                                        if (get(i).idx == intent.getIntExtra("idx", 0)) {
                                                            set(
                                                                i, ServerInfo(-1*i.toLong(), deviceName, null, true,
                                                                    deviceMacAddress, userId, userPw, revertIdx,
                                                                    ipv6OrDomain, data?.localHttpPort ?: 0, data?.localRtspPort ?: 0,
                                                                    isAutoLoginToDevice, 0, "m", data?.contractNo ?: "", data?.https ?: false
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                            showShortToastMessage(getString(R.string.save_server_list))
                                            finish()
                                        }
                                        401 -> loginBySequrinetLoginModule()

                                        400 -> showShortToastMessage(getString(R.string.parametererror))

                                        500 -> showShortToastMessage(getString(R.string.servererror))

                                        501 -> showShortToastMessage(getString(R.string.macaddrerror))

                                        else -> showShortToastMessage(getString(R.string.networkerror))
                                    }

                                }else{
                                    showShortToastMessage(getString(R.string.networkerror))
                                }
                            }

                            override fun onFailure(call: Call<UcgInfoResponse>, t: Throwable) {
                                pgd?.dismiss()
                                showShortToastMessage(getString(R.string.networkerror))
                            }
                        })
                }
            }
        } else {
            // Errors are reported in the order name, credentials, HTTP port, RTSP port, then MAC.
            // For example, "Gate" with credentials, ports 80 and 554 and the 8-character MAC
            // "00112233" gets the MAC error.
            val errorMessage: String = when {
                deviceName.isEmpty() -> {
                    getString(R.string.add_dvr_err_servername)
                }
                userId.isEmpty() || userPw.isEmpty() -> {
                    "Input ID / PWD"
                }
                http < 0 || http > 65535 -> {
                    http.toString() + getString(R.string.add_dvr_err_httpabalable)
                }
                rtsp < 0 || rtsp > 65535 -> {
                    rtsp.toString() + getString(R.string.add_dvr_err_rtspabalable)
                }
                else -> {
                    getString(R.string.add_dvr_err_mac)
                }
            }
            showShortToastMessage(errorMessage)
        }
    }

    /**
     * The scanned text is parsed as a URI with query parameters id, ddns, p1 and p2. When all four
     * are present they fill the fields and are copied into the intent extras, so onResume restores
     * them in the QR and edit modes. Only id present fills just the MAC, and any other combination
     * shows the invalid-MAC toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 3008 && resultCode == RESULT_OK && data != null) {
            val query = Uri.parse(data.getStringExtra("SCAN_RESULT"))
            val macAddr = query.getQueryParameter("id")
            val ip = query.getQueryParameter("ddns")
            val httpstr = query.getQueryParameter("p1")
            val rtspstr = query.getQueryParameter("p2")
            if (macAddr != null && ip != null && httpstr != null && rtspstr != null) {
                findViewById<EditText>(R.id.sequrinet_device_mac_address).setText(macAddr)
                findViewById<EditText>(R.id.device_ip_address).setText(ip)
                findViewById<EditText>(R.id.device_http_port).setText(httpstr)
                findViewById<EditText>(R.id.device_rtsp_port).setText(rtspstr)
                intent.putExtra("mac", macAddr)
                intent.putExtra("url", ip)
                intent.putExtra("httpport", httpstr.toInt())
                intent.putExtra("rtspport", rtspstr.toInt())
            }
            else if (macAddr!= null && ip == null && httpstr == null && rtspstr == null){
                findViewById<EditText>(R.id.sequrinet_device_mac_address).setText(macAddr)
                intent.putExtra("mac", macAddr)
            }
            else showShortToastMessage(getString(R.string.add_dvr_err_invalid_mac))
        }
    }

    // Link-local addresses need the local interface appended as scope
    private fun convertHostForIpv6(host: String): String {
        // Only the first four characters are compared, and the check is case-sensitive. "fe80::1"
        // becomes "[fe80::1%" plus the local IP address plus "]", while "2001:db8::1" just becomes
        // "[2001:db8::1]".
        var resultHost = host
        val prefix = host.substring(0, 4)
        if (prefix == "fe80")
        {
            resultHost += "%${MyNetUtils().localIpAddress}"
        }
        resultHost = "[$resultHost]"
        return resultHost
    }

}
