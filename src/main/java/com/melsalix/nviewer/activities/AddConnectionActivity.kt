/*
 * Collects a new device connection from a form and stores it as a local device row once it passes
 * validation. onCreate builds the window and wires the two device-type toggles. onResume sets
 * defaults, input filters and labels and attaches the save, cancel and QR-scan handlers, and the
 * scan result fills in the host and port fields. On save, the host loses its scheme, is bracketed
 * when it is IPv6, and is checked by isValidated against existing rows and field rules. It is then
 * written through DBAdapter before the activity finishes with RESULT_OK.
 */
package com.melsalix.nviewer.activities

import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ToggleButton

import com.dorvero.bigbrother.common.ITX
import com.dorvero.bigbrother.common.Validator
import com.melsalix.nviewer.R
import com.melsalix.nviewer.connection.DBAdapter
import com.melsalix.utils.MyNetUtils
import com.nviewer.sequrinet.R as SequrinetR

import java.util.regex.Pattern

class AddConnectionActivity : ActivityEx() {

    /**
     * Parsed ports from the last save attempt; the save handler writes them just before passing
     * them to isValidated and addLocalDevice.
     */
    private var httpPort = 0
    private var rtspPort = 0

    /**
     * Built with this at construction; it is opened and closed around each lookup or insert rather
     * than held open.
     */
    private val dbAdapter: DBAdapter = DBAdapter(this)//get current instance

    private val textColorSelectedButton = "#FFFFFF"
    private val textColorUnselectedButton = "#555D69"

    /**
     * Keeps exactly one toggle checked. A click toggles the button before its listener runs, so
     * re-clicking the checked one would uncheck it, and this call checks it again. Any id other
     * than the camera button selects the recorder.
     */
    private fun selectDeviceType(targetButtonId: Int) {

        val select: (ToggleButton) -> Unit = {
            it.isChecked = true
            it.setTextColor(Color.parseColor(textColorSelectedButton))
        }

        val deselect: (ToggleButton) -> Unit = {
            it.isChecked = false
            it.setTextColor(Color.parseColor(textColorUnselectedButton))
        }

        when (targetButtonId) {
            SequrinetR.id.sequrinet_device_type_camera -> {
                deselect(findViewById<ToggleButton>(SequrinetR.id.sequrinet_device_type_recorder))
                select(findViewById<ToggleButton>(SequrinetR.id.sequrinet_device_type_camera))
            }

            else -> {
                deselect(findViewById<ToggleButton>(SequrinetR.id.sequrinet_device_type_camera))
                select(findViewById<ToggleButton>(SequrinetR.id.sequrinet_device_type_recorder))
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
        // the custom title layout to be applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(R.layout.edit_connection)
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title)

        attachClickListenerTo<View>(SequrinetR.id.sequrinet_device_type_recorder) {
            selectDeviceType(it.id)
        }

        attachClickListenerTo<View>(SequrinetR.id.sequrinet_device_type_camera) {
            selectDeviceType(it.id)
        }
    }


    override fun onResume() {
        super.onResume()

        // The custom title's map button is hidden each time the screen resumes.
        val customTitleMapButton = window.findViewById(SequrinetR.id.custom_title_map_button) as ImageButton
        customTitleMapButton.visibility = View.GONE

        val recorderBtnChecked = isCheckedFrom<CompoundButton>(SequrinetR.id.sequrinet_device_type_recorder)
        val cameraBtnChecked = isCheckedFrom<CompoundButton>(SequrinetR.id.sequrinet_device_type_camera)

        // Defaults to recorder only on a fresh form; a choice already made survives a resume
        // because this runs only when neither toggle is checked.
        if (!recorderBtnChecked && !cameraBtnChecked) {
            selectDeviceType(SequrinetR.id.sequrinet_device_type_recorder)
        }

        val userId: EditText = findViewById<EditText>(R.id.user_id)
        // The array replaces every existing filter on the field, including any length limit set in
        // the layout, and is set again on each resume.
        userId.filters = arrayOf(filterAlphaNum)
        // When Sequrinet is disabled, the ID and password labels and hints switch to the dvruserID
        // and dvrpassword strings.
        if (!ITX.isEnableSequrinet) {
            updateTextView(R.id.txt_userid, getString(R.string.dvruserID))
            userId.hint = getString(R.string.dvruserID)
        }
        val userPW: EditText = findViewById<EditText>(R.id.user_pw)
        userPW.filters = arrayOf(filterAlphaNum)
        if (!ITX.isEnableSequrinet) {
            updateTextView(R.id.txt_userpw, getString(R.string.dvrpassword))
            userPW.hint = getString(R.string.dvrpassword)
        }

        // Attached in onResume, so each resume replaces the previous listener rather than adding
        // another.
        attachClickListenerTo<View>(R.id.save) {
            val userID: String = getStringFrom<TextView>(R.id.user_id) //UI - input-user ID
            val userPW: String = getStringFrom<TextView>(R.id.user_pw) //UI - input-user PSSWD
            val serverName: String = getStringFrom<TextView>(R.id.dvr_server_name) //UI - user-defined Title(Name)


            var url: String = getStringFrom<TextView>(R.id.url)     // url host address
            val httpPortStr: String = getStringFrom<TextView>(R.id.http_port)     // http port
            val rtspPortStr: String = getStringFrom<TextView>(R.id.rtsp_port)     // rtsp port

            // 0 for recorder, 4 for camera
            val deviceType = if (isCheckedFrom<CompoundButton>(SequrinetR.id.sequrinet_device_type_recorder)) 0 else 4

            val autoLoginInt: Int = if (isCheckedFrom<CompoundButton>(R.id.chk_auto_login)) 1 else 0

            if (url.contains("http://") || url.contains("https://")) {
                val slashIndex = url.indexOf("//")
                url = url.substring(slashIndex + 2)
            }

            // convert the host if it's IPv6 ip address
            val isIpv6 = Validator.isIpv6(url)
            val host = if (isIpv6) convertHostForIpv6(url) else url
            // An empty port, or one too long for an Int, becomes Int.MIN_VALUE, which isValidated
            // rejects through the <= 0 check when the field is visible.
            httpPort = httpPortStr.toIntOrNull() ?: Int.MIN_VALUE
            rtspPort = rtspPortStr.toIntOrNull() ?: Int.MIN_VALUE

            // On failure nothing is saved and the form stays open; isValidated has already shown
            // the reason, except for an empty user ID or password.
            if (isValidated(serverName, host, httpPort, rtspPort, userID, userPW)) {
                dbAdapter.open()
                dbAdapter.addLocalDevice(serverName, host, httpPort, rtspPort, userID, userPW, autoLoginInt, deviceType, null, null, -1)
                dbAdapter.close()

                setResult(RESULT_OK)
                finish()
            }
        }

        attachClickListenerTo<View>(R.id.cancel) {
            setResult(RESULT_CANCELED)
            finish()
        }

        // The request code must match the one checked in onActivityResult.
        findViewById<Button>(R.id.conn_add_by_qrcode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent: Intent = Intent("com.melsalix.zxing.client.android.SCAN")
                startActivityForResult(intent, 3008)
            }
        })
    }

    // The scanner's result: a URI whose query holds id (MAC), ddns, p1 (http) and p2 (rtsp).
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans, missing data and other request codes are ignored without a message.
        if (requestCode == 3008 && resultCode == RESULT_OK && data != null) {
            val query = Uri.parse(data.getStringExtra("SCAN_RESULT"))
            val ip = query.getQueryParameter("ddns")
            val httpstr = query.getQueryParameter("p1")
            val rtspstr = query.getQueryParameter("p2")
            // All four parameters must be present. id is only checked, not copied into the form,
            // and a failing scan shows the invalid-MAC toast without touching the fields.
            if (query.getQueryParameter("id") != null && ip != null && httpstr != null && rtspstr != null) {
                findViewById<EditText>(R.id.url).setText(ip)
                findViewById<EditText>(R.id.http_port).setText(httpstr)
                findViewById<EditText>(R.id.rtsp_port).setText(rtspstr)
            }
            else showShortToastMessage(getString(R.string.add_dvr_err_invalid_mac))
        }
    }

    // validate user inputs and return true if is valid
    private fun isValidated(dvrServerName: String, url: String, httpPort: Int, rtspPort: Int, userId: String, userPw: String): Boolean {
        // Checks run in order and stop at the first failure, so only one toast appears; e.g. a
        // visible HTTP port of 70000 shows "70000" followed by the out-of-range text even when the
        // RTSP port is also bad.
        var isValid = true

        dbAdapter.open()
        // The lookup by name runs before any check, even for a blank name, so the database is
        // opened and closed on every call.
        val cursor: Cursor? = dbAdapter.fetchLocalDevice(dvrServerName)

        if (Validator.isBlankOrNull(dvrServerName)) {
            showShortToastMessage(getString(R.string.add_dvr_err_servername))
            isValid = false
        } else if (cursor != null && cursor.moveToFirst()) {
            showShortToastMessage("'" + dvrServerName + "'" + getString(R.string.add_dvr_err_serverexist))
            isValid = false
        } else if (Validator.isBlankOrNull(url)) {
            showShortToastMessage(getString(R.string.add_dvr_err_url))
            isValid = false
        } else if (isVisible<View>(R.id.http_port) && httpPort <= 0) {
            showShortToastMessage(getString(R.string.add_dvr_err_httpport))
            isValid = false
        } else if (isVisible<View>(R.id.http_port) && httpPort > 65535) {
            showShortToastMessage(httpPort.toString() + getString(R.string.add_dvr_err_httpabalable))
            isValid = false
        } else if (isVisible<View>(R.id.rtsp_port) && rtspPort <= 0) {
            showShortToastMessage(getString(R.string.add_dvr_err_rtsport))
            isValid = false
        } else if (isVisible<View>(R.id.rtsp_port) && rtspPort > 65535) {
            showShortToastMessage(rtspPort.toString() + getString(R.string.add_dvr_err_rtspabalable))
            isValid = false
        } else if (userId.isEmpty() || userPw.isEmpty()) {
            isValid = false
        }

        // Reached after every branch of the chain, so the cursor and database are closed before
        // returning.
        cursor?.close()
        dbAdapter.close()

        return isValid
    }

    // convert the host address into ipv6 format
    private fun convertHostForIpv6(hostIp: String): String {

        // Example: "fe80::1" becomes "[fe80::1%" plus the local IP plus "]", while "::1" becomes
        // "[::1]"; the prefix test is case-sensitive, so "FE80::1" gets no zone.
        val prefix = hostIp.take(4)
        var ipv6Addr = hostIp

        if (prefix == "fe80") {
            // append the local IP address as zone for fe80 host
            ipv6Addr = hostIp + "%" + MyNetUtils().localIpAddress
        }

        ipv6Addr = "[" + ipv6Addr + "]"
        return ipv6Addr
    }


    /**
     * Runs on each edit with only the inserted text as source. Returning source accepts it and
     * returning an empty string drops the whole insertion, so a paste holding one space or other
     * unlisted character is rejected entirely. Deletions pass because their source is empty, and
     * the pattern is compiled on every call.
     */
    protected var filterAlphaNum = InputFilter { source, start, end, dest, dstart, dend ->
        // Only keep characters that match. Disallow input of all
        // other characters by returning empty string (""). //~!@#$%^&*()_+{}:<>?.
        val keepOriginal = "^[~!@#$%^&*()_+{}:<>?.a-zA-Z0-9]+$"
        val keepPattern = Pattern.compile(keepOriginal)
        if ((source == "") || (keepPattern.matcher(source).matches())) source else ""
    }

    companion object {
        private const val URL_TYPE_IPV4 = 101
        private const val URL_TYPE_MACADDR = 102
    }

}
