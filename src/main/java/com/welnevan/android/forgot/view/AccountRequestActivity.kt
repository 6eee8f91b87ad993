package com.welnevan.android.forgot.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.android.R
import com.welnevan.android.forgot.model.ForgotPasswordRequest
import com.welnevan.android.navigation.SignInNavigator
import com.welnevan.android.network.ServiceInteractor
import com.welnevan.android.network.ServiceInteractorImpl
import com.welnevan.android.network.validationMessage
import com.welnevan.android.resend.model.ResendInvitationRequest
import com.welnevan.androidsdk.shared.data.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A screen that asks for an account e-mail (password reset, the invitation again): its progress,
 * its error and the dialog once the e-mail is sent.
 */
abstract class AccountRequestActivity(
    private val layout: Int,
    private val submitId: Int,
    private val progressId: Int,
    private val errorId: Int,
    private val sentMessage: Int,
    private val dismissListener: DialogInterface.OnClickListener
) : AppCompatActivity() {
    val navigator = SignInNavigator
    var presenter: AccountRequestPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        presenter = AccountRequestPresenter(this, lifecycle)
    }

    fun setLoading(loading: Boolean) {
        findViewById<View>(progressId).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<View>(submitId).isEnabled = !loading
        if (loading) findViewById<View>(errorId).visibility = View.GONE
    }

    fun showError(message: String) {
        setLoading(false)
        findViewById<TextView>(errorId).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    fun onRequestSent() {
        setLoading(false)
        AlertDialog.Builder(this)
            .setMessage(sentMessage)
            .setPositiveButton(android.R.string.ok, dismissListener)
            .show()
    }
}

/**
 * Sends the screen's request and hands the answer back to it.
 */
class AccountRequestPresenter(
    private val activity: AccountRequestActivity,
    lifecycle: Lifecycle,
    private val interactor: ServiceInteractor = ServiceInteractorImpl.create()
) : LifecycleObserver, CoroutineScope by MainScope() {

    init {
        lifecycle.addObserver(this)
    }

    fun requestReset(request: ForgotPasswordRequest) = send { requestReset(request) }

    fun resend(request: ResendInvitationRequest) = send { resend(request) }

    private fun send(request: suspend ServiceInteractor.() -> ApiResult<Unit>) = launch {
        when (val result = interactor.request()) {
            is ApiResult.Success -> activity.onRequestSent()
            is ApiResult.Error -> activity.showError(
                result.throwable.validationMessage() ?: activity.getString(R.string.account_request_failed)
            )
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() = cancel()
}
