package com.welnevan.android.resend.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.welnevan.android.R
import com.welnevan.android.navigation.SignInNavigator

/**
 * Asks for the invitation e-mail again.
 */
class ResendInvitationActivity : AppCompatActivity() {
    val navigator = SignInNavigator
    var presenter: ResendInvitationPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resend_invitation)
        presenter = ResendInvitationPresenter(this, lifecycle)
        findViewById<View>(R.id.resendSubmit).setOnClickListener(ResendSubmitListener(this))
        findViewById<View>(R.id.resendBackToSignIn).setOnClickListener(ResendNavListener(this))
    }

    fun setLoading(loading: Boolean) {
        findViewById<View>(R.id.resendProgress).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<View>(R.id.resendSubmit).isEnabled = !loading
        if (loading) findViewById<View>(R.id.resendError).visibility = View.GONE
    }

    fun showError(message: String) {
        setLoading(false)
        findViewById<TextView>(R.id.resendError).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    fun onInvitationSent() {
        setLoading(false)
        AlertDialog.Builder(this)
            .setMessage(R.string.resend_invitation_sent)
            .setPositiveButton(android.R.string.ok, ResendDismissListener.instance)
            .show()
    }
}
