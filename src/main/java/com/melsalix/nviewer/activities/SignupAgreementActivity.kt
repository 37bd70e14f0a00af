/*
 * Shows the sign-up agreement screen without a title bar. SignUpActivity opens only while the
 * agreement checkbox is checked; otherwise a short toast asks the user to agree.
 */
package com.melsalix.nviewer.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.CompoundButton

import com.melsalix.nviewer.activities.sequrinet.SignUpActivity

class SignupAgreementActivity : ActivityEx() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(com.melsalix.nviewer.R.layout.signupagreement)

        attachClickListenerTo<View>(com.melsalix.nviewer.R.id.btn_signup_agree) {

                if (isCheckedFrom<CompoundButton>(com.melsalix.nviewer.R.id.chk_signup_agree))
                    startActivity(Intent(this, SignUpActivity::class.java))
                else
                    showShortToastMessage("you have to agree above clause.")
        }
    }
}
