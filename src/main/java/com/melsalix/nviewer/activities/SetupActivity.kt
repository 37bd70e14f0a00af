/*
 * Shows a camera setup page in a WebView for the connection passed in the launching intent, and
 * checks the user's authority for that connection over HTTP. onCreate only reads the "conn" extra.
 * onResume wires the title buttons, starts the authority request and loads the page with the
 * connection's credentials for HTTP auth. The chkPause flag links the navigation paths: each
 * in-app exit sets it to 1 before starting another activity, and onPause, which always finishes
 * this activity, restarts the package while it is still 0.
 */
package com.melsalix.nviewer.activities

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.HttpAuthHandler
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dorvero.bigbrother.common.ITX
import com.melsalix.NfAuthChecker
import com.melsalix.httpapi.retrofit.RetrofitManager
import com.melsalix.httpapi.utils.StringResponseParser
import com.melsalix.nviewer.activities.connection_list.ConnectionListActivity
import com.melsalix.nviewer.connection.Connection

import java.util.Timer
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetupActivity : ActivityEx() {
    /**
     * Holds 1 when the screen is left through its own buttons or dialogs and 0 otherwise; onResume
     * resets it and onPause reads it.
     */
    var chkPause = 0
    var conn: Connection? = null
    /**
     * Cancelled in onPause; no task is scheduled on it in this class.
     */
    var timer = Timer()

    private  var nfAuthChecker = NfAuthChecker()

    private fun getUrlString(conn: Connection): String {
        val mUrl = StringBuilder()
        mUrl.append(conn.getUseSSLString()).append("://").append(conn.getHost()).append(':')
            .append(conn.getHttpPort())
        // Pattern.matches must match the whole string, so the leading and trailing .* make this a
        // substring test on the model name.
        if (Pattern.matches(".*IPX.*", ITX.modelName)) {
            mUrl.append("/html/setup_cam_title.htm?no_frame")
        } else {
            mUrl.append("/html/setup_cam_cam.htm?no_frame")
        }

        return mUrl.toString()
    }

    override public fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(com.melsalix.nviewer.R.layout.setup)

        val extras = intent.extras
        // Stays null when there are no extras or no "conn" entry, and onResume then loads nothing.
        this.conn = extras?.getParcelable("conn")

    }

    override fun onResume() {
        super.onResume()

        attachClickListenerTo<View>(com.melsalix.nviewer.R.id.title_btn_liveview) {
            // Marks an in-app exit so that onPause finishes without restarting the package.
            this.chkPause = 1
            val intent = Intent()
            intent.setClass(this.getBaseContext(), LiveViewActivity::class.java)
            intent.putExtra("conn", this.conn)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivity(intent)
        }

        attachClickListenerTo<View>(com.melsalix.nviewer.R.id.title_btn_refresh) {
            this.findViewById<WebView>(com.melsalix.nviewer.R.id.setup_webview).reload()
        }

        // Each visit starts in the state where leaving the screen restarts the package.
        chkPause = 0

        if (this.conn != null) {
            val url = getUrlString(this.conn!!)

            val mRetrofitManager = RetrofitManager()

            // The authority check runs asynchronously while the page loads; a failed request only
            // prints the stack trace and leaves the page in place.
            mRetrofitManager.enqueueUserAuthority(
                this.conn!!.getFullURL(),
                conn!!.getUserId(),
                conn!!.getUserPw(),
                object : Callback<String>{
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        // parse the authority response body into a map
                        val responseParsingMap = StringResponseParser.parseStringBodyToMap(response.body())
                        nfAuthChecker.update(responseParsingMap)
                        // showDialog reaches onCreateDialog, whose non-DISCONNECT branch builds
                        // the no-permission dialog.
                        if (!checkUserAuthority()) showDialog(PERMISSION_DIALOG)
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        t.printStackTrace()
                    }
                }
               )


            val mWebView = this.findViewById<WebView>(com.melsalix.nviewer.R.id.setup_webview)
            mWebView.setWebChromeClient(SetupWebChromeClient())
            mWebView.setWebViewClient(SetupWebViewClient())
            val mWebSettings = mWebView.settings
            mWebSettings.setJavaScriptEnabled(true)
            // Stores the credentials for the "SmartView" realm under the setup URL, and
            // SetupWebViewClient also answers auth challenges from the connection's host.
            mWebView.setHttpAuthUsernamePassword(url, "SmartView", conn!!.getUserId(), conn!!.getUserPw())
            mWebSettings.setBuiltInZoomControls(true)
            mWebSettings.setSupportZoom(true)
            mWebView.loadUrl(url)
        }

    }

    override fun onPause() {
        this.timer.cancel()
        // leaving the screen without an in-app navigation restarts the package
        if (this.chkPause == 0) {
            val mActivityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            mActivityManager.restartPackage(this.getPackageName())
        }

        // Every departure finishes the activity, so a later visit always goes through onCreate
        // with a fresh intent.
        this.finish()

        super.onPause()
    }

    private fun checkUserAuthority(): Boolean {
        return this.nfAuthChecker.hasAuthority(4)
    }

    override fun onCreateDialog(id: Int): Dialog {
        // Any id other than DISCONNECT_DIALOG, PERMISSION_DIALOG included, produces the permission
        // message.
        if (id != DISCONNECT_DIALOG) {
            return this.displayAlertDialog(this,
                "No permission",
                "User authority setting has been changed by administrator."
            )
        }else {
            return this.displayAlertDialog(
                this,
                "Connection lost",
                "Unable to connect to the server at this time.\n" + "Please try again in a little while."
            )
        }
    }

    companion object {
        /**
         * Negative ids passed through showDialog to onCreateDialog.
         */
        private val DISCONNECT_DIALOG: Int = -5

        private val PERMISSION_DIALOG: Int = -4
    }

    private inner class SetupWebChromeClient : WebChromeClient() {

        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            // The dialog cannot be cancelled, so the page's script waits until OK calls
            // result.confirm(). Returning true tells the WebView the alert was handled.
            AlertDialog.Builder(this@SetupActivity).setTitle("Setup").setMessage(message)
                .setPositiveButton(android.R.string.ok) { _ , _ -> result.confirm() }.setCancelable(false)
                .create().show()
            return true;
        }
    }

    private inner class SetupWebViewClient : WebViewClient() {

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler,
                                               host: String, realm: String) {
            // Copied to a local val because conn is a mutable property, and Kotlin allows no smart
            // cast on it.
            val current = conn
            // Only challenges from the connection's own host, compared case-insensitively, get its
            // stored user id and password.
            if (current != null && host.equals(current.getHost(), ignoreCase = true)) {
                handler.proceed(current.getUserId(), current.getUserPw())
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Loading every link in this same WebView keeps navigation inside the setup screen.
            view.loadUrl(url)
            return true
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            val dialog = AlertDialog.Builder(this@SetupActivity)

            dialog.setIcon(com.melsalix.nviewer.R.drawable.alert_dialog_icon)
            dialog.setTitle(com.melsalix.nviewer.R.string.ssl_error_title)
            dialog.setMessage(com.melsalix.nviewer.R.string.ssl_error_message)
            // Cancel aborts the load and leaves for live view as an in-app exit; Ok continues the
            // load despite the SSL error.
            dialog.setNegativeButton("Cancel"){_, _ ->
                handler.cancel()

                chkPause = 1
                val intent = Intent()
                intent.setClass(baseContext, LiveViewActivity::class.java)
                intent.putExtra("conn", conn)

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }.setPositiveButton("Ok"){_, _ ->
                handler.proceed()
            }.show()
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is its only exit. OK goes to the connection list when
     * ITX.loginGroup is null, and to live view with this connection otherwise; either way it
     * finishes this activity.
     */
    private fun displayAlertDialog(context: Context, title: String, text: String): Dialog {
        val builder = AlertDialog.Builder(context)
        builder.setIcon(com.melsalix.nviewer.R.drawable.alert_dialog_icon)
        builder.setTitle(title)
        builder.setMessage(text)
        builder.setPositiveButton("Ok") { _, _ ->
            chkPause = 1
            val intent = Intent()
            if (ITX.loginGroup == null) {
                intent.setClass(getBaseContext(), ConnectionListActivity::class.java);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent.setClass(getBaseContext(), LiveViewActivity::class.java);
                intent.putExtra("conn", conn);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
            finish();
        }
        builder.setCancelable(false)

        return builder.create()
    }
}
