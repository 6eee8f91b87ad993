package com.welnevan.androidsdk

import android.content.Context
import android.view.View
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.SessionFetcher
import com.welnevan.androidsdk.network.WelneVanCoroutineServiceInteractor
import com.welnevan.androidsdk.network.websocket.SubscribeMessage
import com.welnevan.androidsdk.network.websocket.TypingPublish
import com.welnevan.androidsdk.network.websocket.WebSocketConnection
import com.welnevan.androidsdk.network.websocket.WebSocketEventListener
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionState
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.certpinning.CertPinningHandler
import com.welnevan.androidsdk.shared.certpinning.SdkCertSharedPrefs
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.CertificatePinner
import timber.log.Timber

/**
 * The SDK's public face: the host's settings, and start, which opens the SDK session of a signed-in
 * user.
 */
object WelneVan {
    var enableDebugLogging: Boolean = false
    var enableSettings: Boolean = true
    var enableUserLogOut: Boolean = true
    var enableDebugFragmentInSettings: Boolean = false
    var enableAccountDeletion: Boolean = true
    /** Where the recovery pin is kept; start sets it to the SDK's shared preferences when unset. */
    var sharedPreferences: CertPinCallback? = null
    /** Base URL of the recovery certificate files (certs.medchat.example unless the host sets it). */
    var recoveryCertUrl: String = "https://certs.medchat.example/"
    /** Views the host shows in place of the SDK's error screen, keyed by ErrorType or CirrusEvents. */
    val errorViews = HashMap<Any, View>()

    private val disposables = CompositeDisposable()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var connection: WebSocketConnection? = null

    fun getErrorView(type: ErrorType): View? = errorViews[type]

    fun getErrorView(event: CirrusEvents): View? = errorViews[event]

    /**
     * Opens the SDK session: checks the secret and the access token (a JWT that names the API and
     * websocket roots), fetches the profile and the customer, registers the push device when a
     * token is given, and opens the websocket, subscribed to the user's streams. Returns false
     * (and posts INVALID_JWT) when the secret or the token is rejected.
     */
    fun start(context: Context, secret: String, accessToken: String, deviceToken: String? = null): Boolean {
        stop()
        val session = SdkSession
        session.clear()
        try {
            session.tokenManager.setSecret(secret)
            session.tokenManager.setSessionToken(accessToken)
        } catch (e: Exception) {
            Timber.e(e, "The SDK secret or access token was rejected")
            session.clear()
            session.postEvent(CirrusEvents.INVALID_JWT)
            return false
        }
        val prefs = sharedPreferences ?: SdkCertSharedPrefs(context.applicationContext).also { sharedPreferences = it }
        ApiClient.baseUrl = session.apiRootUrl.orEmpty()
        val fetcher = SessionFetcher(session, ApiClient.createService(certPinCallback = prefs))
        val interactor = WelneVanCoroutineServiceInteractor(session)
        session.fetchProfile = { fetcher.fetchProfile(false) }
        session.fetchCustomer = { fetcher.fetchCustomer() }

        val socket = WebSocketConnection(session)
        socket.setEventListener(WebSocketEventListener(socket.events, session))
        disposables.add(session.observeAlerts().subscribe { alert ->
            when (alert) {
                is SessionEvents.SubscribeStreamsAction -> socket.send(SubscribeMessage(alert.streamIds).toString())
                is SessionEvents.TypingAction -> socket.send(TypingPublish(alert.name, alert.streamId).toString())
                is SessionEvents.TrackAnalyticsEventAction -> scope.launch { interactor.sendAnalyticsEvent(alert.event) }
                is SessionEvents.SessionAlert -> fetcher.fetchProfile(false)
                is SessionEvents.SslErrorAction ->
                    CertPinningHandler(sharedPrefs = prefs, session = session).downloadRecoveryCertificateForSdkSession()
                is SessionEvents.SessionRecoveryCertState ->
                    session.addAlert(SessionEvents.ServiceConfigChanged(CertificatePinner.pin(alert.cert)))
                else -> Unit
            }
        })
        // The user's and the dependents' streams, again after every reconnect and profile change.
        disposables.add(Observable.merge(session.state.ofType(SessionState.Connection.Connected::class.java),
            session.observeMetaData()).subscribe {
            val user = session.currentUser
            val ids = user?.let { u -> (u.streams + u.dependents.flatMap { it.streams }).map { it.id.toString() } }
            if (!ids.isNullOrEmpty() && session.isSocketOpen()) socket.send(SubscribeMessage(ids).toString())
        })
        disposables.add(session.state.ofType(SessionState.SessionStateLoggedOut::class.java).subscribe { stop() })
        socket.subscribeAuthEvents()

        fetcher.fetchProfile(false)
        fetcher.fetchCustomer()
        deviceToken?.let { fetcher.registerPushDevice(it) }
        session.websocketUrl?.let { socket.setUrl(it) }
        socket.open()
        connection = socket
        return true
    }

    /** Closes the websocket and drops the session's wiring (sign-out or a new start). */
    fun stop() {
        disposables.clear()
        connection?.clearDisposables()
        connection?.close()
        connection = null
    }
}
