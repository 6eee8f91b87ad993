package com.welnevan.androidsdk.video.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.coroutines.buildCertPinner
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.data.VideoSession
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.EventStreamInteractorImpl
import com.welnevan.androidsdk.network.StreamChatApi
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionEvent
import com.welnevan.androidsdk.video.view.VideoEventListener
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

/**
 * Registers itself on the given lifecycle so start() runs on ON_START and destroy() on ON_DESTROY.
 * With a null lifecycle, neither is called automatically.
 */
internal class StartVideoPresenter(private val view: VideoEventListener,
                          private val session: CirrusSession,
                          private var serviceInteractor: StreamChatApi,
                          private var lifecycle: Lifecycle?) : LifecycleObserver {

    private var videoStream: String? = null
    private val permissionResults = PublishSubject.create<Boolean>()

    private val subscriptions = ArrayList<Disposable>()

    init {
        lifecycle?.addObserver(this)
    }

    fun onPermissionResult(permissionGranted: Boolean) {
        permissionResults.onNext(permissionGranted)
    }

    /**
     * Every VideoNow event records its stream id and shows the alert, replacing the visit still
     * waiting for an answer. A false permission result
     * shows the alert again. Only the first true result lets the stream id through to fetch the
     * video session.
     */
    fun getVideoSessionStream(): Observable<VideoSession> {
        return session.observeRequests()
            .ofType(SessionEvent.VideoNowEvent::class.java)
            .map { it.streamId }
            .switchMap { streamId ->
                videoStream = streamId
                view.showVideoAlert(streamId)
                // Waits for a granted permission result, showing the alert again on denial
                permissionResults.doOnNext {
                    if (!it) {
                        view.showVideoAlert(streamId)
                    }
                }
                    .filter { it }
                    .take(1)
                    .map { streamId }
            }
            .flatMap { streamId ->
                // A failed request is reported by getVideoSession and ends only its own visit, so
                // later video:now events still reach the view.
                (serviceInteractor.getVideoSession(streamId) ?: Observable.empty()).onErrorResumeNext(Observable.empty())
            }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        lifecycle = null
        subscriptions.disposeAll()
    }

    /**
     * Does nothing when the current stream id (secret) is null or unreadIds is null or lacks it.
     */
    fun resumePendingVideo() {
        SdkSession.secret?.let{
            if (SdkSession.unreadIds?.contains(it) ?: false) {
                SdkSession.markRead(it)
                SdkSession.sendRequest(SessionEvent.VideoNowEvent(it))
            }
        }

    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        observeServiceUrlChanges()
    }

    private fun observeServiceUrlChanges() {
        // Clearing first keeps repeated ON_START events from stacking duplicate config
        // subscriptions.
        subscriptions.disposeAll()
        subscriptions.add(
                session.observeAlerts()
                        .ofType(SessionEvents.ServiceConfigChanged::class.java)
                        .subscribe { info ->
                            Timber.d("Building new retrofit service for VideoPresenter")
                            // Posts the rebuilding alert before the interactor is swapped.
                            session.addAlert(SessionEvents.ServiceRebuilding)
                            serviceInteractor = EventStreamInteractorImpl(session, ApiClient.createService(
                                    buildCertPinner(info.recoveryCert, session))
                            )
                        }
        )
    }
}
