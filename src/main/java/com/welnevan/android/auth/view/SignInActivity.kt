package com.welnevan.android.auth.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.welnevan.android.R
import com.welnevan.android.auth.model.LoginEvent
import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.auth.presenter.SignInPresenter
import com.welnevan.android.auth.presenter.SignInPresenterImp
import com.welnevan.android.forgot.view.ForgotPasswordActivity
import com.welnevan.android.main.view.MainActivity
import com.welnevan.android.resend.view.ResendInvitationActivity
import retrofit2.HttpException

/**
 * The launcher: e-mail and password sign-in, and the way to the other account screens. With a
 * stored passcode it goes straight on to the main screen, which shows the lock screen.
 */
class SignInActivity : AppCompatActivity(), SignInView {
    private lateinit var presenter: SignInPresenter
    private val errorText: TextView get() = findViewById(R.id.signInError)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AppSession.hasPasscode()) {
            onSignInSuccess()
            return
        }
        setContentView(R.layout.activity_sign_in)
        presenter = SignInPresenterImp(this, AppSession, lifecycle)
        findViewById<Button>(R.id.signInButton).setOnClickListener {
            errorText.visibility = View.GONE
            presenter.signInUser(
                LoginEvent.Request(
                    findViewById<EditText>(R.id.signInEmail).text.toString().trim(),
                    findViewById<EditText>(R.id.signInPassword).text.toString()
                )
            )
        }
        findViewById<View>(R.id.forgotPasswordLink).setOnClickListener { open(ForgotPasswordActivity::class.java) }
        findViewById<View>(R.id.resendInvitationLink).setOnClickListener { open(ResendInvitationActivity::class.java) }
    }

    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    override fun showRootedWarning() {
        AlertDialog.Builder(this)
            .setTitle(R.string.signin_signout_prompt_title)
            .setMessage(R.string.signin_rooted_disclaimer)
            .setPositiveButton(android.R.string.ok, DismissDialogListener.instance)
            .show()
    }

    override fun showEmptyUsernameError() = showError(getString(R.string.signin_empty_email))

    override fun showEmptyPasswordError() = showError(getString(R.string.signin_empty_password))

    override fun showInvalidEmailError() = showError(getString(R.string.signin_invalid_email))

    override fun showHttpError(throwable: Throwable?) {
        val code = (throwable as? HttpException)?.code()
        showError(if (code == 401) getString(R.string.signin_wrong_credentials) else getString(R.string.signin_http_error, code))
    }

    override fun showUnknownError() = showError(getString(R.string.signin_unknown_error))

    override fun setLoading(loading: Boolean) {
        findViewById<View>(R.id.signInProgress).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.signInButton).isEnabled = !loading
    }

    override fun onSignInSuccess() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
