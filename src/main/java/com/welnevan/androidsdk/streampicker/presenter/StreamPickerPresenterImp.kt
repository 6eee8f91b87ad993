/*
 * Keeps a mutable list of stream items in step with session data and tells the view which
 * positions changed through a publish subject. The presenter registers itself as a lifecycle
 * observer on construction. On start it subscribes to session metadata, message updates, requests,
 * state, alerts and view clicks, and on stop it disposes all of them. Profile metadata goes
 * through applyUserProfile into syncStreams, which updates or appends items and emits their list
 * index. Some request events fetch a stream over REST while the socket is closed and hand the
 * result back to the session; fetch errors are mapped to session events.
 */
package com.welnevan.androidsdk.streampicker.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.coroutines.getCertPinner
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.picker.StreamItem
import com.welnevan.androidsdk.picker.StreamPickerEvent
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.EventStreamInteractorImpl
import com.welnevan.androidsdk.network.StreamChatApi
import com.welnevan.androidsdk.picker.view.StreamPickerView
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.androidsdk.session.events.SessionEvent
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionState
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import retrofit2.HttpException
import timber.log.Timber
import java.util.Locale
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * The disposables list holds every subscription this presenter makes, and serviceInteractor is
 * replaced whenever the service configuration changes.
 */
internal class StreamPickerPresenterImp(
    val mvpView: StreamPickerView,
    val session: CirrusSession = SdkSession,
    private var lifecycle: Lifecycle?,
    private val disposables: ArrayList<Disposable> = ArrayList(),
    var serviceInteractor: StreamChatApi = EventStreamInteractorImpl(session)
) : StreamPickerPresenter {

    /**
     * The emitted ItemChanged and ItemInserted indices are positions in this list, which keeps
     * insertion order.
     */
    private val streamItems = ArrayList<StreamItem>()
    private val dependents = ArrayList<Dependent>()
    /**
     * A PublishSubject replays nothing, so a subscriber only sees events emitted after it
     * subscribes.
     */
    private val eventSubject = PublishSubject.create<StreamPickerEvent>()
    /**
     * Cached so that start can push the last known value back to the view.
     */
    private var redDotVisible = false

    init {
        lifecycle?.addObserver(this)
    }

    /**
     * Matches incoming streams to items by id; with items [A, B] and input [B, C], B is updated in
     * place and gets ItemChanged(1) if it differs, while C is appended with ItemInserted(2). Items
     * missing from the input are kept.
     */
    private fun syncStreams(newStreams: List<Stream>) {
        newStreams.forEach { stream ->
            streamItems.filter { stream.id == it.streamId }.run {
                var isNewItem = false == any()

                forEach {
                    // Snapshot taken before the in-place update, so an event is emitted only if
                    // the snapshot compares unequal to the updated item.
                    val old = it.copy()
                    it.updateStream(stream)
                    if (old != it) {
                        eventSubject.onNext(StreamPickerEvent.ItemChanged(streamItems.indexOf(it)))
                    }
                }

                // If the list didn't contain this id, then we need to add it
                if (isNewItem) {
                    val newStreamItem = StreamItem(stream.id)
                    newStreamItem.updateStream(stream)
                    streamItems.add(newStreamItem)
                    eventSubject.onNext(
                        StreamPickerEvent.ItemInserted(
                            streamItems.indexOf(
                                newStreamItem
                            )
                        )
                    )
                }
            }

        }
    }

    private fun updatePlanId(planId: Int) {
        streamItems.firstOrNull { it.planId == planId }?.let {
            val old = it.copy()
            it.planId = planId
            if (old != it) {
                eventSubject.onNext(StreamPickerEvent.ItemChanged(streamItems.indexOf(it)))
            }
        }
    }

    private fun handleHttpError(e: HttpException) {
        // For example, 401 gives AUTHENTICATION_ERROR, 503 gives CONNECTION_ERROR, and 400 or any
        // 3xx code falls through to UNKNOWN_ERROR.
        when (e.code()) {
            in 401..404 -> {
                session.postEvent(CirrusEvents.AUTHENTICATION_ERROR)
            }
            in 405..599 -> {
                session.postEvent(CirrusEvents.CONNECTION_ERROR)
            }
            else -> {
                session.postEvent(CirrusEvents.UNKNOWN_ERROR)
            }
        }
    }

    private fun handleFetchError(e: Throwable) {
        Timber.e(e, "StreamPickerPresenter.fetchStream(): ${e.message}")
        when (e) {
            is HttpException -> {
                handleHttpError(e)
            }
            is SSLPeerUnverifiedException -> {
                // A certificate peer verification failure becomes a session alert rather than an
                // error event.
                session.addAlert(SessionEvents.SslErrorAction)
            }
            else -> {
                session.postEvent(CirrusEvents.UNKNOWN_ERROR)
            }
        }
    }

    /**
     * Unlike syncStreams, this only updates an item that already exists; a stream with an unknown
     * id is ignored.
     */
    private fun updateStream(stream: Stream) {
        streamItems.firstOrNull { it.streamId == stream.id }?.let {
            val old = it.copy()
            it.updateStream(stream)
            if (old != it) {
                eventSubject.onNext(StreamPickerEvent.ItemChanged(streamItems.indexOf(it)))
            }
        }
    }

    private fun selectStream(streamId: String) {
        session.postMessageUpdate(SessionAction.SessionStreamRequest(streamId))
        session.addAlert(SessionEvents.StreamSelectRequest(streamId))
    }

    /**
     * Returns the backing list itself, so the view reads the same positions that the emitted
     * indices refer to.
     */
    override fun getStreamItems() = streamItems

    override fun getEvents(): Observable<StreamPickerEvent> {
        return eventSubject
    }

    private fun subscribeToEvents() {
        // Disposing first keeps repeated start calls from stacking duplicate subscriptions.
        ViewUtils.clearDisposables(disposables)
        ViewUtils.addDisposable(
            disposables,
            mvpView.settingsClicks?.subscribe {
                session.addAlert(SessionEvents.LoadingState.LoadingStarted)
            }
        )
        ViewUtils.addDisposable(
            disposables,
            mvpView.patientSelectorClicks?.subscribe {
                session.addAlert(SessionEvents.LoadingState.LoadingFinished)
            }
        )
        // Each profile emission is delivered on the main thread and can update both the view and
        // the item list.
        disposables.add(
            ViewUtils.observeOnMain(session.observeMetaData()).subscribe { applyUserProfile(it) }
        )
        disposables.add(
            session.observeMessageUpdates()
                .ofType(SessionAction.SessionStreamUpdate::class.java)
                .subscribe { action -> updateStream(action.stream) }
        )
        disposables.add(ViewUtils.observeOnMain(session.observeRequests()).subscribe { e ->
            when (e) {
                is SessionEvent.EncounterUpdated -> {
                    onEncounterUpdated(e.streamId)
                }
                is SessionEvent.BenefitsUpdated -> {
                    onBenefitsUpdated(e.streamId)
                }
                is SessionEvent.PlanStarted -> {
                    updatePlanId(e.planId)
                }
                is SessionEvent.MessageAdded -> {
                    refreshStreamItems(e)
                }
                else -> {
                    Timber.d("Unhandled event: $e")
                }
            }
        })
        // Clear away all streams on these state changes
        disposables.add(session.state.ofType(SessionState.SessionStateLoggedOut::class.java).subscribe {
            // The list is wiped and a single DataChanged is sent, because index-based events
            // cannot describe a full reset.
            streamItems.clear()
            eventSubject.onNext(StreamPickerEvent.DataChanged)
        })
        disposables.add(session.state.ofType(SessionState.DependentSelectedAction::class.java)
            .subscribe {
                streamItems.clear()
                eventSubject.onNext(StreamPickerEvent.DataChanged)
                // After switching dependent, the session settings are refreshed as well as the
                // list being cleared.
                session.settings?.refresh()
            })
        disposables.add(mvpView.streamSelections.subscribe { streamId ->
            selectStream(streamId)
        })

        // Update stream items when redDot is updated
        disposables.add(
            ViewUtils.observeOnMain(session.state).ofType(SessionState.SessionStateChanged::class.java)
                .map { it.redDotUpdate }
                .subscribe {
                    mvpView.setRedDotVisible(it.visible)
                    redDotVisible = it.visible

                    //Set item selections
                    it.selections.filter { it.selected }.forEach { selection ->
                        streamItems.filter { selection.streamId == it.streamId && !it.selected }
                            .forEach {
                                it.selected = true
                                eventSubject.onNext(StreamPickerEvent.ItemChanged(streamItems.indexOf(it)))
                            }
                    }
                    it.selections.filter { !it.selected }.forEach { selection ->
                        streamItems.filter { selection.streamId == it.streamId && it.selected }
                            .forEach {
                                it.selected = false
                                eventSubject.onNext(StreamPickerEvent.ItemChanged(streamItems.indexOf(it)))
                            }
                    }
                }
        )

        disposables.add(
            session.observeAlerts()
                .ofType(SessionEvents.ServiceConfigChanged::class.java)
                .subscribe {
                    Timber.d("Building new retrofit service for stream picker")
                    session.addAlert(SessionEvents.ServiceRebuilding)
                    // Builds a new client pinned to the recovery certificate; later fetches use
                    // this interactor, while fetches already in flight keep the old one.
                    val pinner = getCertPinner(it.recoveryCert)
                    serviceInteractor = EventStreamInteractorImpl(session, ApiClient.createService(pinner))
                }
        )
    }

    /**
     * When getStream returns null, nothing is subscribed. A non-null result is handed to the
     * session instead of being written into streamItems here, and a null stream value is reported
     * as SessionStreamNullError.
     */
    private fun fetchStream(streamId: String) {
        ViewUtils.addDisposable(
            disposables,
            serviceInteractor.getStream(streamId)?.subscribe(
                { stream ->
                    Timber.d("Stream: $stream")
                    stream?.let {
                        session.onStreamChanged(stream)
                    } ?: session.postMessageUpdate(SessionAction.ErrorEvent.SessionStreamNullError("The stream fetched from the server was null"))
                },
                { e ->
                    handleFetchError(e)
                }
            )
        )
    }

    private fun onBenefitsUpdated(streamId: String?) {
        streamId?.run {
            // request the stream only while the socket isn't open
            if (!session.isSocketOpen()) {
                fetchStream(this)
            }
        }
    }

    private fun onEncounterUpdated(streamId: String?) {
        streamId?.run {
            // request the stream only while the socket isn't open
            if (!session.isSocketOpen()) {
                fetchStream(this)
                // Redraws the matching item right away, before the fetch completes; the elvis
                // return does nothing more, since this is the last statement.
                streamItems.firstOrNull { it.streamId == streamId }?.run {
                    eventSubject.onNext(StreamPickerEvent.ItemChanged(streamItems.indexOf(this)))
                } ?: return
            }
        }
    }

    private fun updateDependents(newDependents: List<Dependent>) {
        // True only if some dependent's id differs from the provider id; an empty list, or one
        // holding only the provider's own id, gives false.
        mvpView.setHasDependents(newDependents.any {
            it.id != session.getProviderId()
        })
    }

    /**
     * Marks the stream as notified and then redraws each item with that id, without changing any
     * item data.
     */
    private fun refreshStreamItems(e: SessionEvent.MessageAdded) {
        session.markNotified(e.streamId)
        streamItems.filter {
            it.streamId == e.streamId
        }.forEach {
            eventSubject.onNext(
                StreamPickerEvent.ItemChanged(
                    streamItems.indexOf(
                        it
                    )
                )
            )
        }
    }

    private fun applyUserProfile(userProfile: UserProfile) {
        updateDependents(userProfile.dependents)
        // With no dependent selected, the account holder is shown and the profile's own streams
        // are synced.
        when (session.getDependent()) {
            null -> {
                mvpView.showUser(userProfile, null)
                syncStreams(userProfile.streams)
            }
            else -> {
                val selectedDependentId = session.getDependent()?.id
                // If no dependent in the profile matches the selected id, the view is not updated
                // and no streams are synced.
                userProfile.dependents.filter { it.id == selectedDependentId }
                    .forEach { dependent ->
                        val selectedPatientName = dependent.firstName.uppercase(Locale.US)
                        mvpView.showUser(dependent, selectedPatientName)
                        syncStreams(dependent.streams)
                    }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Only drops the reference; the observer registered in init is not removed here.
        lifecycle = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        // Settings are reloaded on every resume, not only on the first one.
        session.settings?.reload()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        subscribeToEvents()
        // Restores the red-dot value cached from the last state update before the previous stop.
        mvpView.setRedDotVisible(redDotVisible)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // Disposes every subscription, including view clicks, session streams and any fetch still
        // in flight, so nothing reaches the view while it is stopped.
        ViewUtils.clearDisposables(disposables)
    }
}
