package com.welnevan.android.resend.view

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.android.R
import com.welnevan.android.network.ServiceInteractor
import com.welnevan.android.network.ServiceInteractorImpl
import com.welnevan.android.network.validationMessage
import com.welnevan.android.resend.model.ResendInvitationRequest
import com.welnevan.androidsdk.shared.data.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ResendInvitationPresenter(
    private val activity: ResendInvitationActivity,
    lifecycle: Lifecycle,
    private val interactor: ServiceInteractor = ServiceInteractorImpl.create()
) : LifecycleObserver, CoroutineScope by MainScope() {

    init {
        lifecycle.addObserver(this)
    }

    fun resend(request: ResendInvitationRequest) = launch {
        when (val result = interactor.resend(request)) {
            is ApiResult.Success -> activity.onInvitationSent()
            is ApiResult.Error -> activity.showError(
                result.throwable.validationMessage() ?: activity.getString(R.string.account_request_failed)
            )
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() = cancel()
}
