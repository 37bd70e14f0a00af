/*
 * Runs the sign-up screen. Each of the four input fields gets a TextWatcher that re-runs a
 * validator on every change and shows or hides a warning TextView. The done button re-checks the
 * same validators plus password/confirm equality, and only when all pass posts the user info
 * through Retrofit. The response is turned into either an error toast or a confirmation dialog
 * that returns the ID to the caller. The progress dialog in prg is shared by onCreate,
 * requestSignUp and the Retrofit callbacks.
 */
package com.melsalix.nviewer.activities.sequrinet

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import com.melsalix.httpapi.body.ipex.PostUserInfoRequest
import com.melsalix.httpapi.body.ipex.UserInfoResponse
import com.melsalix.httpapi.retrofit.PostUserInfo
import com.melsalix.httpapi.retrofit.RetrofitManager
import com.melsalix.nviewer.R
import com.melsalix.nviewer.activities.ActivityEx

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.net.HttpURLConnection

class SignUpActivity : ActivityEx() {

    /**
     * Set to a placeholder dialog in onCreate, then replaced by the dialog shown in requestSignUp;
     * both Retrofit callbacks dismiss whichever instance is current, and a null value is skipped
     * by the safe call.
     */
    var prg: ProgressDialog? = null

    /**
     * Handles both the HTTP status and the code in the response body. 400 and 500 both show the
     * duplicate-ID toast, 501 shows the MAC address error, and any other value, such as 404, falls
     * to the generic network error.
     */
    private fun handleHttpStatusCode(httpStatusCode: Int) {
        when (httpStatusCode) {
            400 -> {
                showShortToastMessage(getString(R.string.idduplicate))
            }
            500 -> {
                showShortToastMessage(getString(R.string.idduplicate))
            }
            501 -> {
                showShortToastMessage(getString(R.string.macaddrerror))
            }
            else -> {
                // Others...
                showShortToastMessage(getString(R.string.networkerror))
            }
        }
    }

    private fun applyValidateWatcherToId(): EditText {
        val edtId = findViewById<EditText>(R.id.edt_signup_id)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        edtId.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // For example, "1abc" returns 102 and shows the begin-letter warning, while "abcd"
                // returns 100 and hides the warning; a code not listed here shows the view with a
                // null message.
                val rc = validateID(s.toString())
                val (setVisibility, message) = when (rc) {
                    CODE_VALIDATE_TOO_LONG -> Pair(true, getString(R.string.signupwarningidlength))
                    CODE_VALIDATE_OK -> Pair(false, null)
                    CODE_VALIDATE_TOO_SHORT -> Pair(true, getString(R.string.signupwarningid))
                    CODE_VALIDATE_BEGIN_LETTER -> Pair(true, getString(R.string.signupwarningbeginletter))
                    CODE_VALIDATE_ONLY_LETTER_NUM -> Pair(true, getString(R.string.signupwarningonlyletter))
                    else -> Pair(true, null)
                }
                updateTextView(R.id.validate_id_warning_msg, setVisibility, message)
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // The soft keyboard is hidden once, when the watcher is attached, not on each text change.
        imm.hideSoftInputFromWindow(edtId.windowToken, 0)
        return edtId
    }

    private fun applyValidateWatcherToPassword(): EditText {
        val edtPassword = findViewById<EditText>(R.id.edt_signup_pw)
        edtPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Checks run in the validator's order, so "abc" reports too short before weakness;
                // any unlisted code shows the generic password warning.
                val rc = validatePassword(s.toString())
                val (setVisibility, message) = when (rc) {
                    CODE_VALIDATE_OK -> Pair(false, null)
                    CODE_VALIDATE_TOO_SHORT -> Pair(true, getString(R.string.signupwarningpwshort))
                    CODE_VALIDATE_WEAK_PW -> Pair(true, getString(R.string.signupwarningpwweak))
                    CODE_VALIDATE_TOO_LONG -> Pair(true, getString(R.string.signupwarningpwlong))
                    else -> Pair(true, getString(R.string.signupwarningpwelse))
                }
                updateTextView(R.id.validate_pw_warning_msg, setVisibility, message)
            }

            override fun afterTextChanged(s: Editable) {}
        })
        return edtPassword
    }

    private fun applyValidateWatcherToEmail(): EditText {
        val edtEmail = findViewById<EditText>(R.id.edt_signup_email)
        edtEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only codes 100 and 104 come back from validateEmail, so the else branch is not
                // reached with the current validator.
                val rc = validateEmail(s.toString())
                val (setVisibility, message) = when (rc) {
                    CODE_VALIDATE_OK -> Pair(false, null)
                    CODE_VALIDATE_INVALID -> Pair(true, getString(R.string.signupwarningemail))
                    else -> Pair(true, null)
                }
                updateTextView(R.id.validate_email_warning_msg, setVisibility, message)
            }

            override fun afterTextChanged(s: Editable) {}
        })
        return edtEmail
    }

    private fun applyValidateWatcherToPasswordConfirm(): EditText {
        val edtPasswordConfirm = findViewById<EditText>(R.id.edt_signup_pw_confirm)
        edtPasswordConfirm.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // 부모컨트롤의 PasswordText 비교
                val isMismatched = getStringFrom<TextView>(R.id.edt_signup_pw) != s.toString()
                if (isMismatched) {
                    // Writes to the same warning view the password watcher uses, so whichever of
                    // the two watchers fired last decides what that view shows.
                    updatePasswordConfirmWarningMessage(true, getString(R.string.signupwarningpwdismatch))
                }
                else if (!isMismatched) {
                    updatePasswordConfirmWarningMessage(false, null)
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })
        return edtPasswordConfirm
    }

    private fun attachEventListenerToSignUp() {
        attachClickListenerTo<View>(R.id.btn_signup_done) {
            val id = getStringFrom<TextView>(R.id.edt_signup_id)
            val pw = getStringFrom<TextView>(R.id.edt_signup_pw)
            val pwConfirm = getStringFrom<TextView>(R.id.edt_signup_pw_confirm)
            val email = getStringFrom<TextView>(R.id.edt_signup_email)

            // The validators run again here because the watchers only drive warning labels and do
            // not block submission.
            val (isIdValid, isPasswordValid, isEmailValid) =
                Triple(
                    validateID(id) == CODE_VALIDATE_OK,
                    validatePassword(pw) == CODE_VALIDATE_OK,
                    validateEmail(email) == CODE_VALIDATE_OK)

            // The confirm mismatch only reaches the generic toast when the other three checks
            // pass, e.g. valid id, pw "abc123" and confirm "abc124".
            if (!isIdValid || !isPasswordValid || !isEmailValid || pw != pwConfirm) {
                // Branch order decides which single toast appears when several checks fail: ID
                // first, then password, then email.
                when {
                    // Show the first failing check as a toast
                    !isIdValid -> showShortToastMessage(getString(R.string.signupwarninginvalidid))
                    !isPasswordValid -> showShortToastMessage(getString(R.string.signupwarninginvalidpw))
                    !isEmailValid -> showShortToastMessage(getString(R.string.signupwarninginvalidemail))
                    else -> showShortToastMessage(getString(R.string.signupwarninginvalidentry))
                }
            } else {
                requestSignUp(id, pw, email)
            }
        }
    }

    private fun attachEventListenerToSignUpAgree() {
        attachClickListenerTo<View>(R.id.btn_signup_agree) {
            // 체크박스 상태에 따라 Dialog visibility 설정
            val (signUpAgreementVisibility, loginDialogVisibility) =
                if (isCheckedFrom<CompoundButton>(R.id.chk_signup_agree)) {
                    // Checked box hides the agreement layout and reveals the login dialog layout;
                    // unchecked keeps the agreement visible and shows a toast.
                    Pair(View.GONE, View.VISIBLE)
                } else {
                    showShortToastMessage(getString(R.string.signupwarningagree))
                    Pair(View.VISIBLE, View.GONE)
                }

            updateVisibilityTo<View>(R.id.layout_signupagreement, signUpAgreementVisibility)
            updateVisibilityTo<View>(R.id.login_dialog, loginDialogVisibility)
        }
    }

    private fun updatePasswordConfirmWarningMessage(set: Boolean, what: String?): TextView {
        // Targets the password warning view, not a separate confirm view.
        return updateTextView(R.id.validate_pw_warning_msg, set, what)
    }

    private fun requestSignUp(userID: String, userPW: String, email: String) {
        val retrofitIpex = RetrofitManager().retrofitIpex
        val reqService = retrofitIpex.create(PostUserInfo::class.java)
        // The request is built with ID, email and password in that order, followed by a fixed
        // extra argument.
        val call = reqService.request(PostUserInfoRequest(userID, email, userPW, "A"))
        call.enqueue(object : Callback<UserInfoResponse> {
            override fun onResponse(call: Call<UserInfoResponse>, response: Response<UserInfoResponse>) {
                prg?.dismiss()
                // Success needs two checks: an HTTP 200 status and a body code that also equals
                // 200. A failing code from either one goes through handleHttpStatusCode.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    val rc = response.body()!!.code
                    if (rc == HttpURLConnection.HTTP_OK) {
                        // The OK result is set before the dialog appears, so leaving the screen
                        // without pressing Ok still reports RESULT_OK, only without the ID.
                        setResult(RESULT_OK, Intent())
                        AlertDialog.Builder(this@SignUpActivity)
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setTitle(getString(R.string.signupconfirmtitle))
                            .setMessage(getString(R.string.completesignup))
                            .setPositiveButton("Ok", DialogInterface.OnClickListener { _, _ ->
                                // Return the signed-up ID to the caller and close this screen
                                val intent = Intent().apply {
                                    // The caller receives the new ID as the Intent's data Uri and
                                    // has to read it back from there.
                                    data = Uri.parse(userID)
                                }
                                setResult(RESULT_OK, intent)
                                finish()
                            }).create().show()

                    } else {
                        // A 200 response whose body code is, for example, 400 still produces the
                        // duplicate-ID toast.
                        handleHttpStatusCode(rc)
                    }
                } else {
                    handleHttpStatusCode(response.code())
                }
            }
            override fun onFailure(call: Call<UserInfoResponse>, t: Throwable) {
                // Reached when no HTTP response is obtained or the body cannot be converted;
                // either case is reported as a network error.
                t.printStackTrace()
                showShortToastMessage(getString(R.string.networkerror))
                prg?.dismiss()
            }
        })
        // Shown after enqueue, as an indeterminate dialog the user can cancel; cancelling only
        // closes the dialog, and the call keeps running.
        prg = ProgressDialog.show(this@SignUpActivity, getString(R.string.waittitle), getString(R.string.waitsignup), true, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.sign_up)

        // Must come after setContentView, because each helper looks up its field with
        // findViewById.
        applyValidateWatcherToId()
        applyValidateWatcherToEmail()
        applyValidateWatcherToPassword()
        applyValidateWatcherToPasswordConfirm()

        attachEventListenerToSignUp()
        attachEventListenerToSignUpAgree()

        // A dialog that is created but never shown, so that prg is non-null before any request is
        // made.
        prg = ProgressDialog(this)
    }

    companion object {
        /**
         * Codes are shared across the three validators; 104 means an invalid character for
         * passwords and a malformed address for email.
         */
        const val CODE_VALIDATE_OK: Int = 100
        const val CODE_VALIDATE_TOO_SHORT: Int = 101
        const val CODE_VALIDATE_BEGIN_LETTER: Int = 102
        const val CODE_VALIDATE_ONLY_LETTER_NUM: Int = 103
        const val CODE_VALIDATE_INVALID: Int = 104
        const val CODE_VALIDATE_WEAK_PW: Int = 105
        const val CODE_VALIDATE_TOO_LONG: Int = 106
    }

    /**
     * ID may only contain A-Za-z0-9_ and must not start with a digit
     * ID length should be between 4 characters and 16 characters
     *
     * @param id your ID
     * @return Validation status code in int
     * - 100 : valid
     * - 101 : ID too short
     * - 102 : ID begins with a digit
     * - 103 : ID include invalid letter
     * - 106 : ID too long
     */
    private fun validateID(id: String): Int {
        // check first char and "alphabet and _0-9"
        for (i in id.indices) {
            val char = id[i]
            // A character outside A-Z, a-z, 0-9 and '_' returns 103 at once. The digit-at-start
            // test is only reached for allowed characters, so "1-a" gives 102 and "a-1" gives 103.
            if (('0' > char || '9' < char) && ('A' > char || 'Z' < char) && ('a' > char || 'z' < char) && char != '_') {
                // invalid id character
                return CODE_VALIDATE_ONLY_LETTER_NUM
            } else if ('0' <= char && '9' >= char && i == 0) {
                // first letter is number
                return CODE_VALIDATE_BEGIN_LETTER
            }
        }

        // Check length
        if (id.length < 4) {
            // The length checks run only after every character has passed, so "a-" returns 103
            // rather than 101, and an empty ID returns 101.
            return CODE_VALIDATE_TOO_SHORT
        } else if (id.length > 16) {
            return CODE_VALIDATE_TOO_LONG
        }

        return CODE_VALIDATE_OK
    }


    /**
     * Password should include alphabet and number
     * Password valid characters are printable ASCII from '!' to '~'
     * Password length should be between 6 characters and 32 characters
     *
     * @param pw your password
     * @return Validation status code in int
     * - 100 : valid
     * - 101 : password too short
     * - 104 : password include invalid character
     * - 105 : weak password (should include alphabet and number)
     * - 106 : password too long
     */
    private fun validatePassword(pw: String): Int {
        var hasLetter = false
        var hasNumber = false
        for (i in pw.indices) {
            val char = pw[i]
            // The range '!' to '~' excludes space and non-ASCII characters, so "abc 12" returns
            // 104 before its length is checked.
            if ('!' <= char && '~' >= char) { /*valid character*/
                if ('0' <= char && '9' >= char) hasNumber = true
                if (('A' <= char && 'Z' >= char) || 'a' <= char && 'z' >= char) hasLetter = true
            } else {
                return CODE_VALIDATE_INVALID
            }
        }

        // Check length
        if (pw.length < 6) {
            // After the character loop the order is length, then strength: "ab1" gives 101,
            // "abcdefg" gives 105 and "abc123" gives 100.
            return CODE_VALIDATE_TOO_SHORT
        } else if (pw.length > 32) {
            return CODE_VALIDATE_TOO_LONG
        }

        if (!hasLetter || !hasNumber) {
            return CODE_VALIDATE_WEAK_PW
        }

        return CODE_VALIDATE_OK
    }


    /**
     * Valdiate email
     *
     * @return Validation status code in int
     * - 100 : valid email
     * - 104 : invalid email (include @ and .)
     */
    private fun validateEmail(email: String): Int {
        // find @
        val startDomain = email.indexOf('@')
        if (startDomain == -1) {
            return CODE_VALIDATE_INVALID
        }

        // find . after @
        if (email.substring(startDomain).indexOf('.') == -1) {
            return CODE_VALIDATE_INVALID
        }

        return CODE_VALIDATE_OK
    }

}
