/*
 * Collects the reset code and new password and checks them locally. It then calls resetPassword
 * through the service interactor in a main-thread coroutine scope. A success shows a toast and
 * navigates to sign-in. An error shows the server's validation message, or a generic one when
 * there is none. onDestroy cancels the scope, which ends any request still running.
 */
package com.welnevan.android.reset.view

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.welnevan.android.R
import com.welnevan.android.navigation.SignInNavigator
import com.welnevan.android.network.ServiceInteractor
import com.welnevan.android.network.ServiceInteractorImpl
import com.welnevan.android.network.validationMessage
import com.welnevan.android.reset.model.ResetPasswordRequest
import com.welnevan.androidsdk.shared.data.ApiResult
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Sets a new password with the reset code from the e-mail (the link's reset_password_token fills
 * it in); back to sign-in when done.
 */
class ResetPasswordActivity : AppCompatActivity() {
    val navigator = SignInNavigator
    /**
     * Built on first use, so no services are created until submit reaches the network call.
     */
    private val interactor: ServiceInteractor by lazy { ServiceInteractorImpl.create() }
    /**
     * Uses the main dispatcher, so the result handler can update views directly.
     */
    private val scope = MainScope()

    private fun text(id: Int) = findViewById<EditText>(id).text.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        // A link's token prefills the code field; without one, the user types it.
        intent.data?.getQueryParameter("reset_password_token")?.let { findViewById<EditText>(R.id.resetToken).setText(it) }
        findViewById<View>(R.id.resetSubmit).setOnClickListener(ResetPasswordSubmitListener(this))
        findViewById<View>(R.id.resetBackToSignIn).setOnClickListener(ResetPasswordNavListener(this))
    }

    fun submit() {
        // Only the token is trimmed; both passwords are sent exactly as typed.
        val request = ResetPasswordRequest(text(R.id.resetToken).trim(), text(R.id.resetPassword), text(R.id.resetConfirmPassword))
        when {
            // The checks run in order. An empty token or password reports incomplete before any
            // mismatch is checked, so "" with confirmation "abc" reports incomplete.
            request.resetPasswordToken.isEmpty() || request.password.isEmpty() -> return showError(getString(R.string.reset_incomplete))
            request.password != request.passwordConfirmation -> return showError(getString(R.string.reset_mismatch))
        }
        // Also disables submit, so a second tap cannot start another request while this one runs.
        setLoading(true)
        scope.launch {
            when (val result = interactor.resetPassword(request)) {
                is ApiResult.Success -> {
                    Toast.makeText(this@ResetPasswordActivity, R.string.reset_done, Toast.LENGTH_LONG).show()
                    navigator.navigate(this@ResetPasswordActivity)
                }
                is ApiResult.Error -> showError(result.throwable.validationMessage() ?: getString(R.string.account_request_failed))
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        findViewById<View>(R.id.resetProgress).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<View>(R.id.resetSubmit).isEnabled = !loading
    }

    /**
     * Every error path comes through here, which also hides the progress indicator and re-enables
     * submit.
     */
    private fun showError(message: String) {
        setLoading(false)
        findViewById<TextView>(R.id.resetError).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
