package com.welnevan.android.forgot.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.welnevan.android.R
import com.welnevan.android.navigation.SignInNavigator
import com.welnevan.android.reset.view.ResetPasswordActivity

/**
 * Asks for a password-reset e-mail.
 */
class ForgotPasswordActivity : AppCompatActivity() {
    val navigator = SignInNavigator
    var presenter: ForgotPasswordPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        presenter = ForgotPasswordPresenter(this, lifecycle)
        findViewById<View>(R.id.forgotSubmit).setOnClickListener(ForgotPasswordSubmitListener(this))
        findViewById<View>(R.id.forgotBackToSignIn).setOnClickListener(ForgotPasswordNavListener(this))
        findViewById<View>(R.id.forgotHaveCode).setOnClickListener { startActivity(Intent(this, ResetPasswordActivity::class.java)) }
    }

    fun setLoading(loading: Boolean) {
        findViewById<View>(R.id.forgotProgress).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<View>(R.id.forgotSubmit).isEnabled = !loading
        if (loading) findViewById<View>(R.id.forgotError).visibility = View.GONE
    }

    fun showError(message: String) {
        setLoading(false)
        findViewById<TextView>(R.id.forgotError).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    fun onResetRequested() {
        setLoading(false)
        AlertDialog.Builder(this)
            .setMessage(R.string.forgot_password_sent)
            .setPositiveButton(android.R.string.ok, ForgotPasswordDismissListener.instance)
            .show()
    }
}
