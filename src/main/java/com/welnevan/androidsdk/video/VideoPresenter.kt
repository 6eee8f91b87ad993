/*
 * A lifecycle-aware presenter that turns stream events from the session into video sessions,
 * fetched through the current service interactor once the view reports it is visible. On
 * construction it registers as an observer. On start it subscribes to service events, which
 * replace the interactor with one built for the new service URL. On destroy it disposes those
 * subscriptions. publishVisibility feeds the gate used by observeVideoSessions.
 * resumeStoredSession posts a stored session id as a new stream event.
 */
package com.welnevan.androidsdk.video

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.data.VideoSession
import com.welnevan.androidsdk.service.ServiceInteractor
import com.welnevan.androidsdk.service.ServiceInteractorImpl
import com.welnevan.androidsdk.service.ServiceFactory
import com.welnevan.androidsdk.session.Session
import com.welnevan.androidsdk.session.SessionStore
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.service.ServiceEvent
import com.welnevan.androidsdk.session.events.service.ServiceType
import com.welnevan.androidsdk.util.disposeAll
import com.welnevan.androidsdk.util.toServiceUrl
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import timber.log.Timber

class VideoPresenter constructor(
    private val view: VideoView,
    private val session: Session,
    private var serviceInteractor: ServiceInteractor,
    private var lifecycleOwner: Lifecycle?
) : LifecycleObserver {

    private val visibilitySubject = PublishSubject.create<Boolean>()
    private val subscriptions = ArrayList<Disposable>()
    private var currentStreamId: String? = null

    init {
        lifecycleOwner?.addObserver(this)
    }

    private fun subscribeToServiceEvents() {
        // Clears any earlier subscription first, so repeated ON_START calls do not stack handlers.
        subscriptions.disposeAll()
        subscriptions.add(session
            .events()
            .ofType(ServiceEvent::class.java)
            .subscribe {
                Timber.d("Building new retrofit service for VideoPresenter")
                session.setServiceType(ServiceType.DEFAULT)
                // The field is swapped in place, and the fetch step in observeVideoSessions reads
                // it at each emission, so later fetches use the new service.
                serviceInteractor = ServiceInteractorImpl(
                    session,
                    ServiceFactory.create(it.url().toServiceUrl())
                )
            }
        )
    }

    fun observeVideoSessions(): Observable<VideoSession> {
        return session
            .subscriptionEvents()
            .ofType(SessionEvents.StreamEvent::class.java)
            .map { it.streamId() }
            .flatMap {
                currentStreamId = it
                view.showVideoStream()
                // Holds the stream id back until the view reports it is visible
                visibilitySubject.doOnNext { visible ->
                    if(!visible) view.showVideoStream()
                }.filter { it }.map { _ -> it }
            }
            .flatMap {
                // Each visible stream id becomes a request, and its emitted sessions are merged
                // into the returned stream.
                serviceInteractor.getVideoSession(it)
            }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        lifecycleOwner = null
        subscriptions.disposeAll()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        subscribeToServiceEvents()
    }

    /**
     * This acts only when the current id is among the stored ids. For example, current "a" and
     * stored ["a","b"] clear the pending id and post StreamEvent("a"). A null current id, null
     * stored ids, or an absent id does nothing.
     */
    fun resumeStoredSession() {
        SessionStore.currentSessionId()?.let {
            SessionStore.sessionIds()?.let { sessionIds ->
                if(sessionIds.contains(it)) {
                    SessionStore.setPendingSessionId(null)
                    SessionStore.postEvent(SessionEvents.StreamEvent(it))
                }
            }
        }
    }

    fun publishVisibility(visible: Boolean) {
        visibilitySubject.onNext(visible)
    }
}
