package com.welnevan.android.forgot.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.welnevan.android.R
import com.welnevan.android.reset.view.ResetPasswordActivity

/**
 * Asks for a password-reset e-mail.
 */
class ForgotPasswordActivity : AccountRequestActivity(R.layout.activity_forgot_password, R.id.forgotSubmit,
    R.id.forgotProgress, R.id.forgotError, R.string.forgot_password_sent, ForgotPasswordDismissListener.instance) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.forgotSubmit).setOnClickListener(ForgotPasswordSubmitListener(this))
        findViewById<View>(R.id.forgotBackToSignIn).setOnClickListener(ForgotPasswordNavListener(this))
        findViewById<View>(R.id.forgotHaveCode).setOnClickListener { startActivity(Intent(this, ResetPasswordActivity::class.java)) }
    }
}
