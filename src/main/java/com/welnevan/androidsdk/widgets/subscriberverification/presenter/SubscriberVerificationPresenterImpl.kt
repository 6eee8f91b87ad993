/*
 * Turns a benefits check and later session events into a stream of view events for the subscriber
 * verification widget. checkBenefits emits its in-progress events at once, then launches a
 * main-thread coroutine that calls the interactor. On success only ApiSuccess is emitted; loading
 * and in-progress state are cleared later by a BenefitsUpdated or RteFailure session event,
 * received through the subscription made at ON_START. ON_DESTROY clears subscriptions and cancels
 * the job.
 */
package com.welnevan.androidsdk.widgets.subscriberverification.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.coroutines.logError
import com.welnevan.androidsdk.data.BenefitsCheck
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.WelneVanCoroutineServiceInteractor
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvent
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.widgets.verify.model.ViewEffect as SubscriberVerificationViewEvent
import com.welnevan.androidsdk.widgets.verify.ui.LabelProvider

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

internal class SubscriberVerificationPresenterImpl(
    private var lifecycle: Lifecycle? = null,
    private val mvpView: LabelProvider,
    interactor:  WelneVanCoroutineServiceInteractor? = null,
    private var sharedPrefs: CertPinCallback? = null,
    private val session: CirrusSession = SdkSession,
    private val disposables: ArrayList<Disposable> = ArrayList(),
) : SubscriberVerificationPresenter, CoroutineScope {
    /**
     * Parent of every coroutine launched here; cancelling it in dispose stops a running check and
     * keeps new launches from starting.
     */
    private val job = Job()
    /**
     * With Dispatchers.Main, checkBenefitsSuspend and its emissions run on the main thread.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    /**
     * Uses the injected interactor if given, else builds one with sharedPrefs as the pin callback;
     * the init block reads it, so it is built at construction.
     */
    private val interactor: WelneVanCoroutineServiceInteractor by lazy {
        interactor ?: WelneVanCoroutineServiceInteractor(service = ApiClient.createService(
            certPinCallback = sharedPrefs
        ))
    }


    /**
     * PublishSubject does not replay, so a view must subscribe to viewEvents before calling
     * checkBenefits or it misses the first events.
     */
    private val eventSubject = PublishSubject.create<SubscriberVerificationViewEvent>()

    override val viewEvents: Observable<SubscriberVerificationViewEvent> = eventSubject

    init {
        // With no lifecycle, neither this presenter nor the interactor gets events, so
        // subscribeToSession and dispose must be called by hand.
        lifecycle?.addObserver(this)
        lifecycle?.addObserver(this.interactor)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> subscribeToSession()
            Lifecycle.Event.ON_DESTROY -> dispose()
            else -> { /* no op */ }
        }
    }

    /**
     * Emits three events synchronously, in order (accessibility label, Finished, in-progress text
     * on), before the network call starts.
     */
    override fun checkBenefits(subscriberId: String){
        emitViewEvent(SubscriberVerificationViewEvent.Accessibility(mvpView.getLabel()))
        emitViewEvent( SubscriberVerificationViewEvent.Finished)
        emitViewEvent( SubscriberVerificationViewEvent.ShowVerifyInProgressText(true))
        launch {
            checkBenefitsSuspend(subscriberId)
        }
    }

    /**
     * Being public and suspending, it can be awaited directly, skipping the three events
     * checkBenefits emits first.
     */
    suspend fun checkBenefitsSuspend(subscriberId: String) {
        val benefits = BenefitsCheck(subscriberId)

        when (val result = interactor.checkBenefits(benefits)) {
            is ApiResult.Success -> {
                emitViewEvent( SubscriberVerificationViewEvent.ApiSuccess(subscriberId))
            }
            is ApiResult.Error -> {
                // Errors are logged with the session, then reset the button, hide the progress
                // text and dismiss, in that order.
                logError(TAG, result.throwable,session)

                emitViewEvent( SubscriberVerificationViewEvent.StopButtonLoading(false))
                emitViewEvent( SubscriberVerificationViewEvent.ShowVerifyInProgressText(false))
                emitViewEvent( SubscriberVerificationViewEvent.Dismissed)
            }
        }
    }

    private fun handleSessionEvent(sessionEvent: SessionEvent)  {
        // Events whose secret differs from the current session's are only logged as background
        // updates.
        if (sessionEvent.secret == session.secret) {

            when (sessionEvent) {

                is SessionEvent.BenefitsUpdated -> {
                    val message = "Subscriber ID has been successfully verified"
                    Timber.d(message)
                    emitViewEvent( SubscriberVerificationViewEvent.Accessibility(message))
                    emitViewEvent( SubscriberVerificationViewEvent.StopButtonLoading(true))

                    emitViewEvent( SubscriberVerificationViewEvent.ShowVerifyInProgressText(false))
                    emitViewEvent( SubscriberVerificationViewEvent.Idle)
                }
                is SessionEvent.RteFailure -> {
                    Timber.d("Subscriber ID could NOT be verified!")
                    // Failure shows the error message without dismissing, unlike an API error.
                    emitViewEvent( SubscriberVerificationViewEvent.ShowWebSocketErrorAlert(sessionEvent.errorMessage))
                    emitViewEvent( SubscriberVerificationViewEvent.StopButtonLoading(false))
                    emitViewEvent( SubscriberVerificationViewEvent.ShowVerifyInProgressText(false))
                }
                else -> {
                    Timber.d("Unhandled web socket event: $sessionEvent")
                }
            }
        } else {
            Timber.d("Background stream updated")
        }
    }


    private fun emitViewEvent(event: SubscriberVerificationViewEvent) {
        eventSubject.onNext(event)
    }

    fun subscribeToSession() {
        // Cleared first so a repeated ON_START does not add a second subscription.
        ViewUtils.clearDisposables(disposables)
        disposables.add(session.observeRequests().subscribe { handleSessionEvent(it)})
    }

    fun dispose() {
        ViewUtils.clearDisposables(disposables)
        lifecycle = null
        job.cancel()
    }

    private companion object {
        const val TAG = "SubscriberVerificationPresenterImpl"
    }
}
