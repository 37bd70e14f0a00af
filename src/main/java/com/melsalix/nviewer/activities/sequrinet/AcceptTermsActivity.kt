/*
 * Shows a terms screen that the signed-in user must accept, and logs the user out if they decline.
 * Pressing OK with the box checked adds the stored user ID to a saved set of accepting users and
 * closes the screen. Pressing close and confirming starts a chain of calls: deleteToken asks the
 * server to drop the mobile token by its stored index, retrying after a fresh login on a 401, and
 * then sequrinetLogout ends the server session. All steps read and write the same "PrefName"
 * preferences. Both outcomes of the final logout request, and a failed re-login, end in
 * finishAfterRemoveSequrinetTokenFromSharedPreferences, which clears the stored credentials and
 * finishes the screen.
 */
package com.melsalix.nviewer.activities.sequrinet

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.core.content.edit
import com.dorvero.bigbrother.common.ITX
import com.melsalix.httpapi.body.ipex.CommonResponse
import com.melsalix.httpapi.body.ipex.UserInfoListResponse
import com.melsalix.httpapi.retrofit.GetUserInfoList
import com.melsalix.httpapi.retrofit.RetrofitManager
import com.melsalix.httpapi.retrofit.SpringSecurityLogout
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.ActivityEx
import com.melsalix.nviewer.activities.util.SequrinetLoginModule
import com.melsalix.nviewer.connection.DBAdapter
import java.io.IOException
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AcceptTermsActivity : ActivityEx() {

    private lateinit var mDBAdapter: DBAdapter
    /**
     * One manager serves every request this screen makes: the token delete, the logout and the
     * user-info lookup.
     */
    private val retrofitManager = RetrofitManager()
    var edit: SharedPreferences.Editor? = null
    /**
     * Holds only the most recently shown wait dialog, so each dialog must be dismissed before the
     * next is shown, or the earlier one can no longer be reached through this field.
     */
    var progressDialog: ProgressDialog? = null
    var prefs: SharedPreferences? = null

    /**
     * Shows an indeterminate wait dialog with the logout message and stores it so the network
     * callbacks can dismiss it.
     */
    private fun showProgressDialog() = ProgressDialog.show(
        this@AcceptTermsActivity,
        getString(R.string.waittitle),
        getString(R.string.waitlogout),
        true
    ).also { progressDialog = it }

    private fun dismissProgressDialog() = progressDialog?.dismiss()

    /**
     * The dialog cannot be cancelled by tapping outside it or pressing back, so the user must
     * choose a button. Only OK goes on to deleteToken and so to logout; Cancel leaves the user on
     * the terms screen.
     */
    private fun showNotAcceptTermsAlertDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("WARNING")
        builder.setMessage(getString(R.string.accept_alert))
            .setCancelable(false)
            .setNegativeButton(getString(R.string.Cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                deleteToken()
            }

        val alert = builder.create()
        alert.show()
    }

    //재로그인에 실패한 경우 로그아웃 네트워크 오류를 알림
    internal fun showNetworkErrorWhileLoginAlertDialog() {
        // The OK button does nothing beyond closing the alert.
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.alert_dialog_icon)
        builder.setTitle(getString(R.string.logout))
        builder.setMessage(getString(R.string.logoutnetworkerror))
            .setPositiveButton("Ok") { _, _ -> }
        val alert = builder.create()
        alert.show()
    }

    //토큰 삭제 후 로그아웃 처리 (정상적으로 토큰 삭제된 경우 수행)
    internal fun deleteTokenToSharedPreferencesAndLogout() {
        // Only the push-related keys are removed here; X-AUTH-TOKEN must stay, because
        // sequrinetLogout reads it to send the logout and the later cleanup removes it.
        val sharedPreferences: SharedPreferences = getSharedPreferences("PrefName", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.remove("mobileTokenIDX")
        editor.remove("enablePush")
        editor.apply()
        sequrinetLogout()
    }

    private fun attachEventHandlerToButtonClose() {
        // Closing does not leave the screen directly; it only opens the confirmation dialog.
        attachClickListenerTo<View>(R.id.btn_close) {
            showNotAcceptTermsAlertDialog()
        }
    }


    private fun attachEventHandlerToButtonOk() {
        attachClickListenerTo<View>(R.id.btn_ok) {
            // The checkbox state is read at the moment OK is pressed.
            val isAccept = isCheckedFrom<CompoundButton>(R.id.chk_signup_agree)
            val prefs = getSharedPreferences("PrefName", Context.MODE_PRIVATE)
            val id = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""))

            //SharedPreferences가 돌려준 Set은 직접 수정하지 않고 복사본에 추가
            val acceptedList = LinkedHashSet<String>(prefs.getStringSet("acceptedTermsUserList", LinkedHashSet()) ?: LinkedHashSet())
            // The ID is added to the copy before the checkbox is tested, but the copy is written
            // back only when the box is checked, so an unchecked press leaves the stored set
            // unchanged. Because it is a set, adding an ID that is already present changes
            // nothing.
            acceptedList.add(id)

            if (isAccept) {
                prefs.edit { putStringSet("acceptedTermsUserList", acceptedList) }
                // The core-ktx edit block applies the change without blocking, so the screen can
                // finish right after it.
                finish()
            } else {
                val signUpWarningAgree = getString(R.string.signupwarningagree)
                showShortToastMessage(signUpWarningAgree)
            }
        }
    }

    /**
     * Back presses are ignored, so the screen is left only through finish(): after accepting, or
     * at the end of the logout chain.
     */
    override fun onBackPressed() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.accept_terms)
        mDBAdapter = DBAdapter(this)

        attachEventHandlerToButtonClose()
        attachEventHandlerToButtonOk()
    }

    //아이펙스 토큰을 삭제하는 함수
    internal fun deleteToken() {
        val sharedPreferences: SharedPreferences = getSharedPreferences("PrefName", Context.MODE_PRIVATE)
        // -1 is the default when no index has been stored, and it means the token delete cannot be
        // sent.
        val tokenIdx = sharedPreferences.getInt("mobileTokenIDX", -1)
        val sequrinetToken = sharedPreferences.getString("X-AUTH-TOKEN", "") ?: ""

        // Without an index, the user-info lookup is started to store one for a later attempt, and
        // the user is told the logout failed. No wait dialog is shown and the screen stays open,
        // so pressing close again retries.
        if (tokenIdx == -1) {
            getMobilePushToken()
            showShortToastMessage(getString(R.string.ipex_logout_failed))
            return
        }
        // The request is enqueued before the wait dialog is shown on the last line. Each callback
        // then dismisses that dialog, either directly or through sequrinetLogout, or leaves it to
        // the re-login callbacks.
        retrofitManager.enqueueIpexDeleteToken().request(
            token = sequrinetToken,
            tokenIdx = tokenIdx
        )
            .enqueue(object : Callback<CommonResponse> {
                override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                    //인터넷 연결상태가 안좋거나 retrofit 통신 장애가 생긴 경우에도 로그아웃
                    sequrinetLogout()
                }

                override fun onResponse(
                    call: Call<CommonResponse>,
                    response: Response<CommonResponse>
                ) {
                    // Only an HTTP 200 with a non-null body is acted on. Any other response goes on
                    // to the server logout, as a failed request does.
                    if (response.code() == 200){
                        response.body()?.let { body ->
                            val code = body.code
                            // The credential keys are removed and the screen is finished once the
                            // logout is sent (sequrinetLogout) or the login again fails.
                            when (code) {
                                200 -> { //로그아웃 성공
                                    deleteTokenToSharedPreferencesAndLogout()
                                }
                                401 -> { //쉬큐리넷 토큰 유효하지않음 에러
                                    // On 401 the Sequrinet login is run again. On success the
                                    // dialog is dismissed and deleteToken starts over, rereading
                                    // the token and index from preferences and showing a new
                                    // dialog. On failure the credentials are cleared, the screen
                                    // finishes and the network error alert is shown.
                                    SequrinetLoginModule(this@AcceptTermsActivity, object : SequrinetLoginModule.AfterLogin {
                                        override fun funcAfterLogin() {
                                            dismissProgressDialog()
                                            deleteToken()
                                        }

                                        override fun failToLogin() {
                                            dismissProgressDialog()
                                            finishAfterRemoveSequrinetTokenFromSharedPreferences()
                                            showNetworkErrorWhileLoginAlertDialog()
                                        }
                                    }).sequrinetLogin()
                                }
                                else -> { //이외의 네트워크 에러
                                    sequrinetLogout()
                                }
                            }
                        } ?: sequrinetLogout()
                    } else {
                        sequrinetLogout()
                    }
                }
            })
        showProgressDialog()
    }

    //최종적으로 쉬큐리넷 서버 로그아웃
    internal fun sequrinetLogout() {
        // The token is read before any cleanup removes it; an empty string is sent if none is
        // stored.
        val prefs = getSharedPreferences("PrefName", Context.MODE_PRIVATE)
        val token = prefs.getString("X-AUTH-TOKEN", "") ?: ""

        retrofitManager.retrofitIpex.create(SpringSecurityLogout::class.java).request(token)
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // Both callbacks dismiss the dialog and clear the credentials before anything
                    // else, so the screen finishes whether the server answers or the call fails.
                    dismissProgressDialog()
                    finishAfterRemoveSequrinetTokenFromSharedPreferences()
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    dismissProgressDialog()
                    finishAfterRemoveSequrinetTokenFromSharedPreferences()

                    try {
                        response.body()?.let {
                            // The body is read as a string and parsed by hand. A body that is not
                            // JSON, or that lacks an integer "code", is caught below and only
                            // logged.
                            val json = JSONObject(it.string().trim())
                            val responsecode = json.getInt("code")

                            if (responsecode == 200) { //server communication successfully finished,
                                // A separate adapter is opened for the delete and closed once the
                                // cursor has been walked to its end.
                                val dbAdapter = DBAdapter(this@AcceptTermsActivity).apply {
                                    open()
                                    val deviceCursor = this.fetchAllSequrinetDevice()
                                    //delete all SequrinetDevice data that has a non-empty value in column 6
                                    while (deviceCursor != null && deviceCursor.moveToNext()) {
                                        if (deviceCursor.getString(6) != "") {
                                            // Column 5 holds the index passed to the delete. A
                                            // null value in column 6 also passes the test above,
                                            // since null != "".
                                            this.deleteSequrinetDeviceByIndex(deviceCursor.getInt(5))
                                        }
                                    }
                                    close()
                                }
                            } else if (responsecode == 400) {
                                // Codes 400, 500 and 501 each get their own message; any other
                                // code gets the generic network error.
                                showShortToastMessage(getString(R.string.parametererror))
                            } else if (responsecode == 500) {
                                showShortToastMessage(getString(R.string.servererror))
                            } else if (responsecode == 501) {
                                showShortToastMessage(getString(R.string.macaddrerror))
                            } else {
                                showShortToastMessage(getString(R.string.networkerror))
                            }
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }
                }
            })
    }

    //사용자 정보를 조회하여 모바일 토큰 인덱스를 저장
    private fun getMobilePushToken() {
        val prefs = getSharedPreferences("PrefName", Context.MODE_PRIVATE)
        val token = prefs.getString("X-AUTH-TOKEN", "") ?: ""

        // Nothing in this lookup calls deleteToken again; the stored index is used the next time
        // the user confirms logging out.
        retrofitManager.retrofitIpex.create(GetUserInfoList::class.java).request(token)
            .enqueue(object : Callback<UserInfoListResponse> {
                override fun onFailure(call: Call<UserInfoListResponse>, t: Throwable) {
                    showShortToastMessage(getString(R.string.networkerror))
                }

                override fun onResponse(
                    call: Call<UserInfoListResponse>,
                    response: Response<UserInfoListResponse>
                ) {
                    // A non-200 HTTP status or a null body is dropped with no message, unlike a
                    // failed call, which shows the network error.
                    if (response.code() == 200){
                        response.body()?.let { body ->
                            when (body.code) {
                                200 -> {
                                    // Only the first entry of the returned list is used; an empty
                                    // list keeps -1, the mark of no index.
                                    val tokenIdx = body.data.firstOrNull()?.tokenIdx ?: -1
                                    // For example, a list whose first entry has tokenIdx 7 stores
                                    // 7, and the next deleteToken then sends index 7.
                                    val editor = prefs.edit()
                                    editor.putInt("mobileTokenIDX", tokenIdx)
                                    editor.apply()
                                }
                                400 -> {
                                    showShortToastMessage(getString(R.string.parametererror))
                                }
                                500 -> {
                                    showShortToastMessage(getString(R.string.servererror))
                                }
                                501 -> {
                                    showShortToastMessage(getString(R.string.macaddrerror))
                                }
                                else -> {
                                    showShortToastMessage(getString(R.string.networkerror))
                                }
                            }
                        }
                    }
                }
            })
    }

    //쉬큐리넷 토큰을 삭제하고 화면을 종료하는 함수
    internal fun finishAfterRemoveSequrinetTokenFromSharedPreferences() {
        // The login ID, password, autologin flag, token index, mobile token and auth token are all
        // removed, so no stored login remains; enablePush is not touched here.
        val pref = getSharedPreferences("PrefName", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.remove("SequriID")
        editor.remove("SequriPW")
        editor.remove("SequriAutologin")
        editor.remove("mobileTokenIDX")
        editor.remove("mobileToken")
        editor.remove("X-AUTH-TOKEN")
        editor.apply()

        showShortToastMessage(getString(R.string.ipex_logged_out))

        // finish() runs last, after the logged-out toast has been queued.
        finish()
    }
}
