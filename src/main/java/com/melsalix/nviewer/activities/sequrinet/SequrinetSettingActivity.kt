/*
 * A settings screen for one account on a remote service. Each resume reads the shared preferences
 * file "PrefName" and shows either the login layout or the logout layout, with matching check
 * icons. Logout runs as a chain of asynchronous calls: deleteToken sends the stored token and
 * index to the server, then sequrinetLogout calls the logout endpoint, then logoutComplete clears
 * the stored values and resets the views. A 401 reply makes the chain log in again and retry. All
 * steps share the preference file and the progressDialog field.
 */
package com.melsalix.nviewer.activities.sequrinet

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import com.dorvero.bigbrother.common.ITX
import com.melsalix.httpapi.body.ipex.CommonResponse
import com.melsalix.httpapi.body.ipex.UserInfoListResponse
import com.melsalix.httpapi.retrofit.GetUserInfoList
import com.melsalix.httpapi.retrofit.RetrofitManager
import com.melsalix.httpapi.retrofit.SpringSecurityLogout
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.ActivityEx
import com.melsalix.nviewer.activities.PrivacyProtectionPolicyActivity
import com.melsalix.nviewer.activities.util.SequrinetLoginModule
import com.melsalix.nviewer.connection.DBAdapter
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**IPEX Settings page
 *
 */
class SequrinetSettingActivity : ActivityEx() {
    /* Attributes */
    private val retrofitManager = RetrofitManager()
    /**
     * Holds the dialog opened by deleteToken so that network callbacks can close it later. It is
     * null until the first logout attempt, and while it is null dismissProgressDialog does
     * nothing.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Shows a dialog that cannot be cancelled, with an indeterminate spinner, and stores it in
     * progressDialog before returning it.
     */
    private fun showProgressDialog() = ProgressDialog.show(this, getString(R.string.waittitle),
        getString(R.string.waitlogout), true).also {
            progressDialog = it
        }

    private fun dismissProgressDialog() = progressDialog?.dismiss()

    /* Functions */

    //Privacy protection policy button handling
    private fun attachEventHandlerToPrivacyButton() {
        attachClickListenerTo<View>( R.id.btn_privacy) {
            val intent = Intent(this, PrivacyProtectionPolicyActivity::class.java)
            // onActivityResult does not read this request code; only the result code decides what
            // happens.
            startActivityForResult(intent, PRIVACY_PROTECTION)
        }
    }

    //IPEX Login Button handling
    private fun attachEventHandlerToLoginButton() {
        attachClickListenerTo<View>( R.id.btn_securinet_login) {
            val intent = Intent(this, SequrinetLoginActivity::class.java)
            // If the login screen returns LOGIN_SUCCESS, onActivityResult closes this screen as
            // well.
            startActivityForResult(intent, OPEN_LOGIN_SEQURINET)
        }
    }

    //Button handling to delete the EasyIP token from the Users's IX account
    private fun attachEventHandlerToLogout() {
        // Each tap starts the whole logout chain from deleteToken.
        attachClickListenerTo<View>(R.id.btn_securinet_logout) { deleteToken() }
    }

    //AlertDialog that pops up when there's an error in the network to logout the IPEX account
    internal fun showLogoutForNetworkErrorAlertDialog() {
        // Shown only when logging in again after a 401 fails. The Ok button just closes the
        // dialog, because the local logout has already happened by then.
        AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(getString(R.string.logout))
            .setMessage(getString(R.string.logoutnetworkerror))
            .setPositiveButton(
                "Ok"
            ) { dialog, whichButton ->
            }
            .create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.sequrinetsetting)
    }

    //Set the initial value of image buttons, buttons and layout visibility
    override fun onResume() {
        // Runs again each time the screen comes back, for example after the login screen closes,
        // so the views follow the latest stored values; the click listeners are attached again
        // each time too.
        super.onResume()
        val prefs = getSharedPreferences("PrefName", MODE_PRIVATE)
        val autoLogin = prefs.getBoolean("SequriAutologin", false)
        val enablePush = prefs.getBoolean("enablePush", false)
        // -1 is the mark for "no token index stored yet"; deleteToken checks for the same value.
        val mobileTokenIdx = prefs.getInt("mobileTokenIDX", -1)
        val seqrinetID = ITX.DecryptBynaryToString(prefs.getString("SequriID", "1"))

        // The autoLogin flag alone decides which of the two layouts is visible, so exactly one of
        // them is shown.
        updateVisibilityTo<View>(R.id.securinet_setting_login_layout, if (autoLogin) View.GONE else View.VISIBLE)
        updateVisibilityTo<View>(R.id.securinet_setting_logout_layout, if (autoLogin) View.VISIBLE else View.GONE)
        updateImageButton(
            R.id.sequrinet_used_check_easyip,
            View.GONE,
            if (autoLogin) R.drawable.sequrinet_used_check else R.drawable.sequrinet_unused_check
        )
        // Push is shown as used only when both flags are true; with autoLogin true and enablePush
        // false, the unused icon is shown.
        updateImageButton(
            R.id.sequrinet_used_check_push,
            View.GONE,
            if (autoLogin && enablePush) R.drawable.sequrinet_used_check else R.drawable.sequrinet_unused_check
        )

        if (autoLogin) {
            updateTextView(R.id.txt_id_info, seqrinetID)
            // Fetches the index in the background so that a later logout tap has one to send.
            if (mobileTokenIdx == -1) {
                getMobilePushToken()
            }
        }
        attachEventHandlerToPrivacyButton()
        attachEventHandlerToLoginButton()
        attachEventHandlerToLogout()
    }

    /**
     * Delete token from the users' IX account using token and token index.
     */
    @SuppressLint("CommitPrefEdits")
    internal fun deleteToken() {
        val prefs = getSharedPreferences("PrefName", MODE_PRIVATE)
        val mobileTokenIdx = prefs.getInt("mobileTokenIDX", -1)
        val token = prefs.getString("X-AUTH-TOKEN", "") ?: ""
        // Without an index the delete request cannot be sent. The code starts fetching one and
        // reports failure right away, so the user has to tap logout again once the fetch has
        // stored the index.
        if (mobileTokenIdx == -1) {
            getMobilePushToken()
            this.showShortToastMessage(getString(R.string.ipex_logout_failed))
            return
        } else {
            // The dialog stays open until a sequrinetLogout callback or failToLogin closes it.
            showProgressDialog()
            retrofitManager.enqueueIpexDeleteToken().request(token, mobileTokenIdx).enqueue(object : Callback<CommonResponse> {
                override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                    // The HTTP status and the code in the body are checked separately. A non-200
                    // status, a missing body or an unlisted code all still lead to
                    // sequrinetLogout, so the server logout goes ahead even when the delete fails.
                    if (response.code() == 200) {
                        response.body()?.let {
                            // The stored login values and views are reset once the logout is sent
                            // (sequrinetLogout) or the login again fails.
                            when (it.code) {
                                200 -> {
                                    // Removing enablePush here means the push icon shows as unused
                                    // on the next resume.
                                    val editor = prefs.edit()
                                    editor.remove("mobileTokenIDX")
                                    editor.remove("enablePush")
                                    editor.apply()
                                    sequrinetLogout()
                                }
                                401 -> {
                                    // Logs in again and, on success, calls deleteToken again,
                                    // which reads X-AUTH-TOKEN from the preferences once more and
                                    // opens a new dialog.
                                    val unauthorizedListener = object : SequrinetLoginModule.AfterLogin {
                                        override fun funcAfterLogin() { dismissProgressDialog(); deleteToken() }
                                        // On failure the local values are cleared without any
                                        // server logout, and then the alert is shown.
                                        override fun failToLogin() {
                                            dismissProgressDialog()
                                            logoutComplete()
                                            showLogoutForNetworkErrorAlertDialog()
                                        }
                                    }
                                    SequrinetLoginModule(this@SequrinetSettingActivity, unauthorizedListener).sequrinetLogin()
                                }
                                else -> sequrinetLogout()
                            }
                        } ?: sequrinetLogout()

                    } else {
                        sequrinetLogout()
                    }
                }

                // A failed request also moves on to the server logout.
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    sequrinetLogout()
                }
            })

        }
    }

    /**
    * Log out from IPEX and remove the stored IPEX devices
    */
    internal fun sequrinetLogout() {
        val prefs = getSharedPreferences("PrefName", MODE_PRIVATE)
        val token = prefs.getString("X-AUTH-TOKEN", "") ?: ""
        retrofitManager.getRetrofitIpex().create(SpringSecurityLogout::class.java).request(token).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Both callbacks clear the local login state first, so the local logout happens
                // whatever the server answers; only the device cleanup below depends on the body
                // code being 200.
                dismissProgressDialog()
                logoutComplete()
                try {
                    // An empty body ends the method here, after the local reset.
                    val str = response.body()?.string()?.trim() ?: return
                    val jsonObject = JSONObject(str)
                    when(jsonObject.getInt("code")) {
                        200 -> {
                            val dbHelper = DBAdapter(this@SequrinetSettingActivity)
                            dbHelper.open()
                            // remove the stored IPEX devices
                            val sequrinetDevices = dbHelper.fetchAllSequrinetDevice()
                            // A null cursor makes the condition false, so the loop is skipped.
                            // Each row whose column 6 is not an empty string is deleted by the
                            // index in column 5; rows with an empty column 6 are kept.
                            while (sequrinetDevices?.moveToNext() == true) {
                                if (sequrinetDevices.getString(6) != "") {
                                    val index = sequrinetDevices.getInt(5)
                                    dbHelper.deleteSequrinetDeviceByIndex(index)
                                }
                            }
                            dbHelper.close()
                        }
                        400 -> {
                            this@SequrinetSettingActivity.showShortToastMessage(getString(R.string.parametererror))
                        }
                        500 -> {
                            this@SequrinetSettingActivity.showShortToastMessage(getString(R.string.servererror))
                        }
                        501 -> {
                            this@SequrinetSettingActivity.showShortToastMessage(getString(R.string.macaddrerror))
                        }
                        else -> {
                            this@SequrinetSettingActivity.showShortToastMessage(getString(R.string.networkerror))
                        }
                    }
                } catch (e: JSONException) {
                    // Read and parse errors are only logged; the user still sees the logged-out
                    // message from logoutComplete.
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // On a network failure the local state is reset but no stored devices are removed.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                dismissProgressDialog()
                logoutComplete()
                t.printStackTrace()

            }
        })
    }

    /**
     * Retrieve the user information from the IX
     * Save the tokenIdx in the shared preferences
     */
    private fun getMobilePushToken() {
        val prefs = getSharedPreferences("PrefName", MODE_PRIVATE)
        val token = prefs.getString("X-AUTH-TOKEN", "") ?: ""
        retrofitManager.getRetrofitIpex().create(GetUserInfoList::class.java).request(token).enqueue(object : Callback<UserInfoListResponse> {
            override fun onResponse(call: Call<UserInfoListResponse>, response: Response<UserInfoListResponse>) {
                // A non-200 HTTP status, or a missing body, is ignored without any message.
                if (response.code() == 200) {
                    response.body()?.let {
                        when (it.code) {
                            200 -> {
                                // Only the first entry's tokenIdx is kept. It becomes the index
                                // that deleteToken sends; an empty list keeps -1, the mark of no index.
                                val tokenIdx = it.data.firstOrNull()?.tokenIdx ?: -1
                                val editor = prefs.edit()
                                editor.putInt("mobileTokenIDX", tokenIdx)
                                editor.apply()
                            }
                            400 -> {
                                this@SequrinetSettingActivity.showShortToastMessage(getString(R.string.parametererror))
                            }
                            500 -> {
                                this@SequrinetSettingActivity.showShortToastMessage(getString(R.string.servererror))
                            }
                            501 -> {
                                this@SequrinetSettingActivity.showShortToastMessage(getString(R.string.macaddrerror))
                            }
                            else -> {
                                this@SequrinetSettingActivity.showShortToastMessage(getString(R.string.networkerror))
                            }
                        }
                    }
                }
            }

            // The stored index is left unchanged, so deleteToken will try this fetch again on the
            // next tap.
            override fun onFailure(call: Call<UserInfoListResponse>, t: Throwable) {
                this@SequrinetSettingActivity.showShortToastMessage(getString(R.string.networkerror))
            }
        })
    }

    /**
     * Remove the IPEX login values from the shared preferences and reset the views
     */
    @SuppressLint("CommitPrefEdits")
    internal fun logoutComplete() {
        val prefs = getSharedPreferences("PrefName", MODE_PRIVATE)
        // Removes the credentials, the login flag, the token index, the mobile token and the auth
        // token. enablePush is not removed here, but the push icon still shows as unused on resume
        // because autoLogin is gone.
        val editor = prefs.edit()
        editor.remove("SequriID")
        editor.remove("SequriPW")
        editor.remove("SequriAutologin")
        editor.remove("mobileTokenIDX")
        editor.remove("mobileToken")
        editor.remove("X-AUTH-TOKEN")
        editor.apply()
        updateVisibilityTo<View>(R.id.securinet_setting_login_layout, View.VISIBLE)
        updateVisibilityTo<View>(R.id.securinet_setting_logout_layout, View.GONE)
        updateImageButton(R.id.sequrinet_used_check_easyip, R.drawable.sequrinet_unused_check)
        updateImageButton(R.id.sequrinet_used_check_push, R.drawable.sequrinet_unused_check)
        // Shown on every call, including the failToLogin path, just before the network error
        // alert.
        this.showShortToastMessage(getString(R.string.ipex_logged_out))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any child activity that returns 200 closes this screen, whatever the request code was.
        if (resultCode == LOGIN_SUCCESS) {
            // Passes the login result on to the activity that opened this screen.
            setResult(LOGIN_SUCCESS)
            finish()
        }
    }

    /* Constants */
    companion object {
        /**
         * Request codes passed to startActivityForResult. LOGIN_SUCCESS is the result code that
         * onActivityResult compares against.
         */
        private const val PRIVACY_PROTECTION = 300
        private const val OPEN_LOGIN_SEQURINET = 102
        private const val LOGIN_SUCCESS = 200
    }
}
