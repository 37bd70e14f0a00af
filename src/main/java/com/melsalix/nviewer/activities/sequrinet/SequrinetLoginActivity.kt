/*
 * A login screen that sends the typed id and password to a remote security-check service and, on
 * success, stores the returned auth token and the encoded credentials in the "PrefName"
 * preferences, then registers a push token for the device. onCreate wires the login, sign-up and
 * find-password clicks, and onResume asks Firebase for a push token whenever none is stored yet. A
 * successful login runs the SpringSecurityCheck call, then updateToken, whose PostUserTokenInfo
 * callback closes the screen. The class shares progressDialog, signedUpId, ITX.regId and several
 * preference keys between these asynchronous callbacks.
 */
package com.melsalix.nviewer.activities.sequrinet

import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.dorvero.bigbrother.common.ITX
import com.melsalix.httpapi.body.ipex.PostUserTokenInfoRequest
import com.melsalix.httpapi.body.ipex.SpringSecurityCheckRequest
import com.melsalix.httpapi.retrofit.PostUserTokenInfo
import com.melsalix.httpapi.retrofit.RetrofitManager
import com.melsalix.httpapi.retrofit.SpringSecurityCheck
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.ActivityEx
import com.melsalix.nviewer.activities.SequrinetFindPasswordActivity
import java.io.IOException
import java.util.Arrays
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SequrinetLoginActivity : ActivityEx() {

    /**
     * Both network calls build their service interface from this manager's retrofitIpex instance.
     */
    val retrofitManager = RetrofitManager()
    /**
     * Holds the most recently shown dialog so the asynchronous callbacks can dismiss it; each new
     * show replaces the reference.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Filled from the sign-up screen's result and compared with the login id to decide whether the
     * terms screen is needed.
     */
    private var signedUpId: String? = null

    /**
     * The two trailing true arguments make the dialog indeterminate and cancelable; the returned
     * dialog is also kept in progressDialog.
     */
    private fun showProgressDialog(): ProgressDialog? {
        progressDialog = ProgressDialog.show(
            this,
            getString(R.string.waittitle),
            getString(R.string.waitlogin),
            true,
            true
        )
        return progressDialog
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    private fun dismissProgressDialog() = progressDialog?.dismiss()

    /**
     * Both HTTP status codes and the "code" field inside response bodies pass through here, so
     * each maps to a toast; for example 501 shows macaddrerror, while any unlisted code such as
     * 403 falls to networkerror.
     */
    private fun handleHttpStatusCode(httpStatusCode: Int) = when (httpStatusCode) {
        401 -> showShortToastMessage(getString(R.string.invalidlogininfo))
        500 -> showShortToastMessage(getString(R.string.servererror))
        400 -> showShortToastMessage(getString(R.string.parametererror))
        501 -> showShortToastMessage(getString(R.string.macaddrerror))
        else -> showShortToastMessage(getString(R.string.networkerror))
    }

    /**
     * Registers a device push token with the server, authorised by the login token. A stored
     * "mobileToken" wins; only when that is empty does ITX.regId, filled by registFCM, take over.
     * For example, stored "" with regId "abc" sends "abc", while both empty sends "".
     */
    fun updateToken(token: String) {
        val memory = getSharedPreferences("PrefName", MODE_PRIVATE)
        val pushServiceToken = memory.getString("mobileToken", "")
        var deviceToken = pushServiceToken ?: ""
        var needToRegisterDeviceToken = pushServiceToken == null || pushServiceToken.isEmpty()

        if (needToRegisterDeviceToken)
            needToRegisterDeviceToken = ITX.regId.isNotEmpty()

        if (needToRegisterDeviceToken)
            deviceToken = ITX.regId

        retrofitManager
            .retrofitIpex
            .create(PostUserTokenInfo::class.java)
            .request(
                token,
                PostUserTokenInfoRequest(
                    deviceToken,
                    "android",
                    Build.MODEL,
                    getString(R.string.scheme)
                )
            ).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {

                    // The outer check is the HTTP status; the JSON body carries its own "code",
                    // which is checked separately below.
                    if (response.code() == LOGIN_SUCCESS) {

                        try {
                            val result = response.body()!!.string()
                            val resultObject = JSONObject(result)
                            val httpStatusCode = resultObject.getInt("code")

                            if (httpStatusCode == LOGIN_SUCCESS) {
                                val data = resultObject.getJSONObject("data")
                                val tokenIdx = data.getInt("tokenIdx")
                                // The server accepted an empty device token, so push is switched
                                // off with enablePush false and the caller still gets
                                // LOGIN_SUCCESS, because the login itself worked.
                                if (deviceToken == "") {
                                    dismissProgressDialog()
                                    showShortToastMessage(getString(R.string.ipex_register_failed))
                                    val editor = memory.edit()
                                    editor.putBoolean("enablePush",false)
                                    editor.apply()
                                    setResult(LOGIN_SUCCESS)
                                    finish()
                                } else {
                                    // Saving the token and its index lets later calls reuse the
                                    // stored "mobileToken" instead of ITX.regId.
                                    val editor = memory.edit()
                                    editor.putInt("mobileTokenIDX", tokenIdx)
                                    editor.putString("mobileToken", deviceToken)
                                    editor.putBoolean("enablePush", true)
                                    editor.apply()
                                    showShortToastMessage(getString(R.string.ipex_token_registered))
                                }
                            } else {
                                // The result stays LOGIN_SUCCESS even when token registration is
                                // refused, since the user is already logged in at this point.
                                handleHttpStatusCode(httpStatusCode)
                                setResult(LOGIN_SUCCESS)
                            }
                            // Runs after both branches above, so the screen closes once a 200 body
                            // has been parsed.
                            dismissProgressDialog()
                            finish()

                        } catch (exception: JSONException) {
                            exception.printStackTrace()
                        } catch (exception: IOException) {
                            exception.printStackTrace()
                        }
                    } else {
                        // On a non-200 HTTP status the screen stays open so the user can try
                        // again.
                        handleHttpStatusCode(response.code())
                        dismissProgressDialog()
                    }

                }

                // Removing enablePush, rather than setting it false, leaves the key absent, so
                // later reads fall back to their own default.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    dismissProgressDialog()
                    val editor = memory.edit()
                    editor.remove("enablePush")
                    editor.apply()
                    showShortToastMessage(getString(R.string.ipex_token_register_failed))
                }
            })

    }


    /**
     * Wires the login button; every press sends a fresh SpringSecurityCheck request.
     */
    private fun attachEventToSequrinetLoginButton() {

        attachClickListenerTo<View>(R.id.sequrinet_login_btn) {
            // Id and password are read when the button is pressed, not when the screen is created.
            val userId = getStringFrom<TextView>(R.id.sequrinet_id_edit)
            val userPwd = getStringFrom<TextView>(R.id.sequrinet_pw_edit)

            showProgressDialog()

            try {
                retrofitManager
                    .retrofitIpex
                    .create(SpringSecurityCheck::class.java)
                    .request(SpringSecurityCheckRequest(userId, userPwd))
                    .enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {

                            if (response.code() == LOGIN_SUCCESS) {

                                try {
                                    // A null body skips all handling.
                                    response.body()?.run {
                                        val resultObj =
                                            JSONObject(this.string())
                                        val code = resultObj.getInt("code")
                                        when (code) {
                                            LOGIN_SUCCESS -> {
                                                val data = resultObj.getJSONObject("data")
                                                // The auth token arrives inside the body's "data"
                                                // object, not as a response header.
                                                val token = data.getString("X-AUTH-TOKEN")

                                                val memory = getSharedPreferences("PrefName", MODE_PRIVATE)
                                                // A missing set falls back to an empty set, so a
                                                // first-time user is treated as not having accepted
                                                // the terms.
                                                val acceptedTermsUserList: MutableSet<String> =
                                                        memory.getStringSet("acceptedTermsUserList", mutableSetOf<String>()) ?: mutableSetOf()
                                                val acceptTermAlready = acceptedTermsUserList.any { accepteId -> accepteId == userId }

                                                showShortToastMessage(getString(R.string.ipex_logged_in))
                                                    // updateToken only enqueues its request, so the
                                                    // preference writes below happen before its callback
                                                    // runs and closes this activity.
                                                    updateToken(token)

                                                    val editor = memory.edit()
                                                    // Id and password are each passed through
                                                    // ITX.GseedEncrypte with the string's length, and
                                                    // Arrays.toString stores the returned array as a
                                                    // bracketed, comma-separated string.
                                                    editor.putString(
                                                        "SequriID",
                                                        Arrays.toString(
                                                            ITX.GseedEncrypte(
                                                                userId.toByteArray(),
                                                                userId.length
                                                            )
                                                        )
                                                    )
                                                    editor.putString(
                                                        "SequriPW",
                                                        Arrays.toString(
                                                            ITX.GseedEncrypte(
                                                                userPwd.toByteArray(),
                                                                userPwd.length
                                                            )
                                                        )
                                                    )
                                                    editor.putString(
                                                        "X-AUTH-TOKEN",
                                                        token
                                                    )
                                                    // Flags that the saved credentials are available for
                                                    // automatic login.
                                                    editor.putBoolean("SequriAutologin", true)
                                                    editor.apply()

                                                    // The terms screen opens unless the id is the one
                                                    // just signed up or is already in the accepted list.
                                                    // For example, signedUpId "kim", login "lee" and an
                                                    // empty list opens it, while login "kim" skips it.
                                                    if ((signedUpId == null || !signedUpId.equals(userId)) && !acceptTermAlready) {
                                                        startActivity(
                                                            Intent(
                                                                this@SequrinetLoginActivity,
                                                                AcceptTermsActivity::class.java
                                                            )
                                                        )
                                                    }

                                            }
                                            else -> {
                                                // HTTP 200 with a non-200 body code is reported the
                                                // same way as an HTTP error.
                                                handleHttpStatusCode(code)
                                                dismissProgressDialog()
                                            }
                                        }

                                    }

                                } catch (exception: JSONException) {
                                    exception.printStackTrace()
                                } catch (exception: IOException) {
                                    exception.printStackTrace()
                                }
                            } else {
                                handleHttpStatusCode(response.code())
                                dismissProgressDialog()
                            }


                        }

                        // Covers transport failures such as no connection, where no status code
                        // exists.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            t.printStackTrace()
                            dismissProgressDialog()
                            showShortToastMessage(getString(R.string.networkerror))
                        }
                    })


            } catch (exception: Exception) {
                // Catches exceptions raised while building or enqueuing the request; failures
                // after enqueue arrive in onFailure instead.
                exception.printStackTrace()
            }
        }
    }

    /**
     * Opens sign-up for a result so onActivityResult can record the new id under REQUEST_SIGNUP.
     */
    private fun attachEventToPopupSignUp() {
        attachClickListenerTo<View>(R.id.popup_signup) {
            startActivityForResult(Intent(
                    this@SequrinetLoginActivity,
                    SignUpActivity::class.java,
                ), REQUEST_SIGNUP
            )
        }
    }

    /**
     * Opens password recovery without expecting a result.
     */
    private fun attachEventToFindPasswordTextView() {
        attachClickListenerTo<View>(R.id.txt_findpasswd) {
            startActivity(
                Intent(
                    this@SequrinetLoginActivity,
                    SequrinetFindPasswordActivity::class.java
                )
            )
        }
    }

    /**
     * Only a RESULT_OK reply from the sign-up screen, carrying an Intent, changes signedUpId.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SIGNUP && resultCode == RESULT_OK && data != null) {
            // The string template turns the Intent's data Uri into text; if the Uri is null,
            // signedUpId becomes the literal "null".
            signedUpId = "${data.data}"
        }
    }

    /**
     * requestWindowFeature has to run before setContentView, because Android rejects window
     * features once content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.sequrinetlogin)
        attachEventToSequrinetLoginButton()
        attachEventToPopupSignUp()
        attachEventToFindPasswordTextView()
    }

    /**
     * Checks on every resume so that a push token is being fetched before the user presses login.
     */
    override fun onResume() {
        super.onResume()

        val memory = getSharedPreferences("PrefName", MODE_PRIVATE)
        var deviceToken : String? = ""
        if(memory != null ) {
            deviceToken = memory.getString("mobileToken", "") ?: ""
        }
        if (deviceToken == "" ){
            // Only called when no token is stored, so a device that already registered does not
            // request one again.
            registFCM()
        }else{
            Log.e("deviceToken","" + deviceToken)
        }

        intent.getIntExtra("signup", 1)

        intent.getStringExtra("macAddr")


    }

    /**
     * Fetches the Firebase instance token asynchronously and places it only in ITX.regId; it
     * reaches preferences later, through updateToken.
     */
    private fun registFCM() {

        val instance = FirebaseInstanceId.getInstance()

        instance.instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FCM TEST", "get instance failed.", task.exception)
                return@addOnCompleteListener
            }
            // Reached only after a successful task, where the result is expected to be present.
            val token = task.result!!.token
            ITX.regId = token

            Log.e("FCM TEST", "token: " + token)
        }


    }


    companion object {

        /**
         * Serves as the success HTTP status, the success body "code" and the result code returned
         * to the caller.
         */
        private const val LOGIN_SUCCESS = 200

        /**
         * Request code that links the sign-up launch to its result in onActivityResult.
         */
        private const val REQUEST_SIGNUP = 8000
    }
}
