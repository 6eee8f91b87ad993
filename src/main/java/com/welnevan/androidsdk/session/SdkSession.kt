/*
 * Holds the signed-in user's state in a process-wide singleton and fans it out over eight
 * serialized PublishSubjects, one per channel. Callers post through the post, send and add methods
 * and observe the matching Observables. Some posts first change state: postState records the
 * connection, the active stream or the dependent, and sendRequest and postMessageUpdate mark
 * streams unread or read. The unread set drives postRedDots, which publishes a SessionStateChanged
 * with per-user and per-stream dots whenever that set or the profile changes. clear() resets the
 * user's data on sign-out.
 */
package com.welnevan.androidsdk.session

import android.os.Build
import com.welnevan.androidsdk.CirrusDataEvents
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.data.Encounter
import com.welnevan.androidsdk.data.PayorPlan
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.data.UserType
import com.welnevan.androidsdk.session.events.RedDotUpdate
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.androidsdk.session.events.SessionEvent
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionFailure
import com.welnevan.androidsdk.session.events.SessionState
import com.welnevan.androidsdk.session.events.StreamSelection
import com.welnevan.androidsdk.session.events.UserRedDotUpdate
import com.welnevan.androidsdk.session.storage.DataStore
import com.welnevan.androidsdk.settings.model.Customer
import com.welnevan.androidsdk.settings.model.SaveProfileResult
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import timber.log.Timber

/**
 * The SDK's session: the state of the signed-in user and the channels every presenter and
 * interactor posts to and observes. WelneVan.start fills it.
 */
object SdkSession : CirrusSession {
    /**
     * toSerialized makes onNext calls from different threads deliver one at a time. PublishSubject
     * replays nothing, so late subscribers miss earlier values.
     */
    private val requests: Subject<SessionEvent> = PublishSubject.create<SessionEvent>().toSerialized()
    private val states: Subject<SessionState> = PublishSubject.create<SessionState>().toSerialized()
    private val events: Subject<CirrusEvents> = PublishSubject.create<CirrusEvents>().toSerialized()
    private val messageUpdates: Subject<SessionAction> = PublishSubject.create<SessionAction>().toSerialized()
    private val alerts: Subject<SessionEvents> = PublishSubject.create<SessionEvents>().toSerialized()
    private val profileSaves: Subject<SaveProfileResult> = PublishSubject.create<SaveProfileResult>().toSerialized()
    private val profiles: Subject<UserProfile> = PublishSubject.create<UserProfile>().toSerialized()
    private val failures: Subject<SessionFailure> = PublishSubject.create<SessionFailure>().toSerialized()

    internal val tokenManager = SessionTokenManager(this)
    /**
     * These are assigned from outside; until then DataStore's refresh and reload do nothing. The
     * DataStore lambdas read the fields on each call, so later reassignments take effect.
     */
    internal var fetchProfile: () -> Unit = {}
    internal var fetchCustomer: () -> Unit = {}
    /**
     * Holds the ids of streams with unread messages, in the order they were first marked. Every
     * access synchronizes on the set itself.
     */
    private val unread = LinkedHashSet<String>()
    private var chatVisible = false
    private var socketState: SessionState = SessionState.Connection.Disconnected
    private var encounter: Encounter? = null

    override var currentUser: UserProfile? = null
        private set
    private var dependent: Dependent? = null
    override var stream: Stream? = null
        private set
    override var customer: Customer? = null
        private set
    override var apiRootUrl: String? = null
        private set
    override var websocketUrl: String? = null
        private set
    private var sdkId: String = ""
    override var secret: String? = null
        private set
    override val sessionInfo = MessageStore(this)
    override val settings = DataStore({ fetchProfile() }, { fetchCustomer() })
    /**
     * This is the same subject that postState and postRedDots write to.
     */
    override val state: Observable<SessionState> = states
    override val encounterId: String?
        get() = encounter?.id
    override val currentUserId: String?
        get() = currentUser?.id?.toString()
    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads mark
     * streams.
     */
    override val unreadIds: List<String>
        get() = synchronized(unread) { unread.toList() }
    override val payorPlan: PayorPlan?
        get() = currentUser?.payorPlan
    override val userName: String?
        get() = currentUser?.firstName
    override val rteSessionId: String? = null
    override val rteToken: String? = null
    override val rtmToken: String? = null

    /** The Authorization bearer: a short-lived token signed with the SDK secret around the JWT. */
    override fun getAuthToken(): String = tokenManager.signedJwt

    override fun getUserAgent(): String =
        "WelneVanSDK/$SDK_VERSION (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

    override val planId: Int?
        get() = stream?.plan?.id

    override fun getDependent(): Dependent? = dependent

    override fun getSdkId(): String = sdkId

    /** The signed-in user's id when a care-team member (Provider) is signed in, else empty: a patient is offered among the dependents. */
    override fun getProviderId(): String = currentUser?.takeIf { it._type == UserType.Provider }?.id.orEmpty()

    /**
     * Only Connected counts; Reconnecting and Disconnected both answer false.
     */
    override fun isSocketOpen(): Boolean = socketState == SessionState.Connection.Connected

    override fun isStreamActive(): Boolean = chatVisible

    override fun setChatVisible(visible: Boolean) {
        chatVisible = visible
    }

    override fun sendRequest(event: SessionEvent) {
        // A message from someone else on a stream the user is not looking at leaves it unread.
        if (event is SessionEvent.MessageAdded && event.authorId?.toString() != currentUserId) {
            // A null authorId counts as someone else whenever a user is signed in, because null
            // differs from the user's id. markNotified still skips the stream that is active and
            // on screen.
            markNotified(event.streamId)
        }
        // Any unread marking and its red-dot state are posted before the request itself is
        // published.
        requests.onNext(event)
    }

    override fun observeRequests(): Observable<SessionEvent> = requests

    override fun postState(newState: SessionState) {
        // Fields are updated before the state is published, so a subscriber that reacts to it
        // reads the new values, for example isSocketOpen() after Connection.Connected.
        when (newState) {
            is SessionState.Connection -> socketState = newState
            is SessionState.ActiveStream -> secret = newState.secret
            // The user's own entry of the patient picker selects no dependent.
            is SessionState.DependentSelectedAction -> dependent = newState.dependent.takeIf { it.id != currentUserId }
            is SessionState.SessionStateLoggedOut -> clear()
            else -> Unit
        }
        states.onNext(newState)
    }

    override fun postEvent(event: CirrusEvents) = events.onNext(event)

    override fun observeEvents(): Observable<CirrusEvents> = events

    override fun postMessageUpdate(action: SessionAction) {
        // The requested id is stored as secret, which markNotified compares against, and its red
        // dot is cleared. A null id clears secret without marking anything read.
        if (action is SessionAction.SessionStreamRequest) {
            secret = action.streamId
            action.streamId?.let { markRead(it) }
        }
        messageUpdates.onNext(action)
    }

    override fun observeMessageUpdates(): Observable<SessionAction> = messageUpdates

    override fun setApiRootUrl(url: String?) {
        apiRootUrl = url
    }

    override fun setWebsocketUrl(url: String?) {
        websocketUrl = url
    }

    override fun setSdkId(id: String) {
        sdkId = id
    }

    override fun setStream(stream: Stream?) {
        this.stream = stream
        // A null stream is stored but announces nothing on the message-update channel.
        stream?.let { postMessageUpdate(SessionAction.SessionStreamUpdate(it)) }
    }

    override fun onStreamChanged(stream: Stream?) = setStream(stream)

    override fun setEncounter(encounter: Encounter) {
        this.encounter = encounter
    }

    /**
     * A null or false profileSaved posts no save result. postRedDots then recomputes the dots for
     * the new profile's streams and posts nothing when the profile is null.
     */
    override fun setUserProfile(profile: UserProfile?, profileSaved: Boolean?) {
        currentUser = profile
        profile?.let { profiles.onNext(it) }
        if (profileSaved == true) onProfileSaved(SaveProfileResult.Success)
        postRedDots()
    }

    override fun setCustomer(customer: Customer) {
        this.customer = customer
    }

    override fun addAlert(event: SessionEvents?) {
        event?.let { alerts.onNext(it) }
    }

    override fun observeAlerts(): Observable<SessionEvents> = alerts

    override fun onProfileSaved(result: SaveProfileResult?) {
        result?.let { profileSaves.onNext(it) }
    }

    override fun observeProfileSaves(): Observable<SaveProfileResult> = profileSaves

    /**
     * A null failure is neither logged nor published.
     */
    override fun postMetaData(metaData: SessionFailure?) {
        metaData?.let {
            Timber.w("Session failure: %s", it)
            failures.onNext(it)
        }
    }

    /** Every profile the session receives. */
    override fun observeMetaData(): Observable<UserProfile> = profiles

    /** Video-visit diagnostics: written to the log. */
    override fun postDataEvent(event: CirrusDataEvents.Event) = Timber.i("Data event: %s", event)

    override fun markNotified(id: String) {
        // A message on the stream that is both active (secret) and on screen needs no dot. Any
        // other id is added; adding an id already present changes nothing but still reposts the
        // dots.
        if (id == secret && chatVisible) return
        synchronized(unread) { unread.add(id) }
        postRedDots()
    }

    /**
     * Removing an id that is not unread has no effect, but the dots are reposted anyway.
     */
    override fun markRead(id: String) {
        synchronized(unread) { unread.remove(id) }
        postRedDots()
    }

    /** Drops everything of the signed-in user (sign-out, a new start). */
    internal fun clear() {
        tokenManager.clear()
        currentUser = null
        dependent = null
        stream = null
        customer = null
        encounter = null
        secret = null
        apiRootUrl = null
        websocketUrl = null
        sdkId = ""
        synchronized(unread) { unread.clear() }
        // This posts a DiffResult that empties the message list on the message-update channel.
        sessionInfo.clear()
    }

    private fun postRedDots() {
        // Without a signed-in user there are no streams to mark, so nothing is posted.
        val user = currentUser ?: return
        // One snapshot of the unread ids serves every lookup below, so all the dots describe the
        // same moment.
        val unreadNow = unreadIds
        val dependents = user.dependents.map { dep ->
            UserRedDotUpdate(dep.id.toString(), dep.streams.any { it.id.toString() in unreadNow })
        }
        // Example: with unread {"7"}, own streams 1 and 7, and one dependent with stream 9, the
        // result is selfRedDot true, that dependent's redDot false, visible false, and selections
        // [1:false, 7:true, 9:false].
        states.onNext(SessionState.SessionStateChanged(RedDotUpdate(
            selfRedDot = user.streams.any { it.id.toString() in unreadNow },
            userUpdates = dependents,
            visible = dependents.any { it.redDot },
            selections = (user.streams + user.dependents.flatMap { it.streams })
                .map { StreamSelection(it.id.toString(), it.id.toString() in unreadNow) }
        )))
    }

    const val SDK_VERSION = "2.0"
}
