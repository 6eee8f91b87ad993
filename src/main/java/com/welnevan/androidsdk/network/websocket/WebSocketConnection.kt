/*
 * Keeps one session WebSocket connected and republishes its text messages on events. open() and
 * close() flip active on the main thread, and createSocket swaps in a new socket from
 * ApiClient.openWebSocket. The listener callbacks post connection state, raise alerts and schedule
 * reconnects with a growing delay. Authentication close codes pause reconnecting, and a recovery
 * cert from a ServiceConfigChanged alert feeds the pinner of later sockets. setUrl must be called
 * before a socket can be built.
 */
package com.welnevan.androidsdk.network.websocket

import android.annotation.SuppressLint
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.coroutines.buildCertPinner
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject
import java.io.EOFException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import timber.log.Timber

class WebSocketConnection(private val session: CirrusSession) : WebSocketListener() {

    /**
     * Only checked for presence before a socket is built; the address itself comes from the
     * session inside ApiClient.openWebSocket.
     */
    private var     url  : String? = null
    /**
     * Counts reconnects since the last onOpen, and getReconnectDelay picks the wait from it.
     */
    private var     reconnectAttempts = 0
    /**
     * True between open() and close(); while it is false, createSocket, scheduleReconnect and
     * notifyDisconnected do nothing.
     */
    private var     active:             Boolean = false
    /**
     * Taken from a ServiceConfigChanged alert and passed to buildCertPinner for every later
     * socket.
     */
    private var     recoveryCert:       String? = null
    private var     eventListener:      WebSocketEventListener? = null
    /**
     * A PublishSubject does not replay, so subscribers to events see only what arrives after they
     * subscribe.
     */
    private val     eventSubject:       PublishSubject<SocketEvent> = PublishSubject.create()
    private var     socket:             WebSocket? = null
    private var     reconnectDisposable: Disposable? = null
    private val     disposables = mutableListOf<Disposable>()
    private var     authFailed = false

    val events: Observable<SocketEvent>
        get() = eventSubject

    /**
     * The URL check sits outside the try, so a missing URL throws to the caller, while errors
     * opening the socket are only logged. Any old socket is cancelled before its replacement is
     * opened, and openWebSocket may return null when the session has no socket root.
     */
    private fun createSocket() {
        if (url.isNullOrEmpty()) throw IllegalStateException("No URL set for the web socket. You must set a URL before creating it.")

        try {
            if (active) {
                if (socket != null) {
                    Timber.tag(TAG).d("Destroying web socket... Web Socket Instance: $socket")
                    socket?.cancel()
                    socket = null
                }

                Timber.tag(TAG).d("Initializing web socket...")
                socket = ApiClient.openWebSocket(
                    this,
                    buildCertPinner(recoveryCert, session)
                )
                Timber.tag(TAG).d("New Web Socket Instance: $socket")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "There was an issue initializing the socket from factory...")
        }
    }

    private fun handleClosingCode(code:Int) {
        // Close codes that signal an authentication failure
        if (code == 4001 || code == 4022) {
            // authFailed stops onClosed and onFailure from reconnecting until a successful onOpen
            // clears it.
            authFailed = true
            SdkSession.addAlert(SessionEvents.LoadingState.AuthError)
            SdkSession.postEvent(CirrusEvents.AUTHENTICATION_ERROR)
        }
    }

    private fun scheduleReconnect() {

        // Example: with reconnectAttempts at 2 the wait is 5 seconds, so Reconnecting(5) is posted
        // at once and then 5, 4, 3, 2, 1 at one-second ticks. zip completes after the fifth tick,
        // and onComplete posts Reconnecting(), counts the attempt and builds a new socket. With 0
        // attempts the range is empty and the reconnect happens immediately.
        if(active                       &&
             (reconnectDisposable== null||
              reconnectDisposable!!.isDisposed)) {
            val delay = getReconnectDelay()

            Timber.tag(TAG)
                .d("Reconnecting web socket, Web Socket Instance: $socket")
            session.postState(
                SessionState.Connection.Reconnecting(delay))

            // Counts down once per second, reporting the seconds left before reconnecting
            reconnectDisposable =
                Observable
                    .zip(Observable.range(0, delay.toInt()),
                        Observable.interval(1, TimeUnit.SECONDS),
                        BiFunction { i: Int, _: Long -> delay - i })
                    .subscribe({
                            session.postState(
                                SessionState.Connection.Reconnecting(it))},
                        {
                            Timber.tag(TAG).e(it)},
                        {
                            session.postState(
                                SessionState.Connection.Reconnecting())
                            reconnectAttempts++
                            createSocket()
                            Timber.tag(TAG)
                                .d("Reconnect attempt $reconnectAttempts")})
        }
    }

    /**
     * Delay in seconds by attempts since the last onOpen: 0, 2, 5, 10 and 15, then 20 from the
     * sixth reconnect on.
     */
    private fun getReconnectDelay() =
            when(reconnectAttempts) {
                0    -> 0L
                1    -> 2L
                2    -> 5L
                3    -> 10L
                4    -> 15L
                else -> 20L}

    private fun notifyDisconnected() {
        // Suppressed after close(), so a deliberate close is not reported as a drop.
        if (active) {
            session.postState(SessionState.Connection.Disconnected)
        }
    }

    /**
     * Disposes only the alert subscriptions made by subscribeAuthEvents; the reconnect countdown
     * is ended by close().
     */
    fun clearDisposables() = ViewUtils.disposeAll(disposables)

    @SuppressLint("CheckResult")
    fun close() {
        // Queued on the Android main thread. active goes false before the socket is cancelled, so
        // any close or failure callback that follows neither posts Disconnected nor schedules a
        // reconnect.
        Observable.just(true)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(  AndroidSchedulers.mainThread())
            .subscribe({
                           Timber.tag(TAG).d("Closing connection and destroying web socket, Web Socket Instance: $socket")
                           active = false
                           reconnectDisposable?.dispose()
                           socket?.cancel()
                           socket = null})
    }

    @SuppressLint("CheckResult")
    fun open() {
        // Also queued on the main thread; with a URL already set, this builds the first socket.
        Observable.just(true)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(  AndroidSchedulers.mainThread())
                .subscribe({
                               active = true
                               createSocket()})
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        Timber.tag(TAG)
            .d("Web socket is closed, code: $code, reason: $reason, Web Socket Instance: $socket")
        // A completed close is treated as a disconnect, and a reconnect is scheduled unless the
        // authentication failed.
        notifyDisconnected()
        if (!authFailed) scheduleReconnect()
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        Timber.tag(TAG)
            .d("Closing web socket... code: $code, reason: $reason, Web Socket Instance: $socket")
        // Only the close code is inspected here. Reconnecting is left to onClosed and onFailure;
        // answering the peer's close completes the handshake, so onClosed follows.
        handleClosingCode(code)
        webSocket.close(code, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        // An SSL peer failure raises an alert; every other failure reconnects, unless the
        // authentication failed.
        when (t) {
            is EOFException -> Timber.tag(TAG).e("End of File Exception: ${t.message}, Web Socket Instance: $socket")
            is SocketException -> Timber.tag(TAG).e("SocketException: ${t.message}, Web Socket Instance: $socket")
            is SSLPeerUnverifiedException -> {
                Timber.tag(TAG).e("SSLPeerUnverifiedException: ${t.message}. Web Socket Instance: $socket")
                session.addAlert(SessionEvents.SslErrorAction)
                // Returning here skips the Disconnected state, the reconnect and the
                // CONNECTION_ERROR event.
                return
            }
            else -> Timber.tag(TAG).e("The web socket encountered an error: ${t.message}. Web Socket Instance: $socket")
        }
        if (!authFailed) {
            notifyDisconnected()
            scheduleReconnect()
        }
        // Posted for every non-SSL failure, even while authFailed blocks reconnecting.
        session.postEvent(CirrusEvents.CONNECTION_ERROR)
    }


    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        Timber.tag(TAG).d("Received message from websocket: $text, Web Socket Instance: $socket")
        if (eventListener == null) Timber.tag(TAG).w("No event listener set on the web socket connection")
        // Text is published on events whether or not a listener is set; eventListener only drives
        // the warning above.
        eventSubject.onNext(SocketEvent.Message(text))
    }

    /**
     * Binary frames are only logged, never published.
     */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        Timber.tag(TAG).d("onMessage 2: $bytes, Web Socket Instance: $socket")
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        Timber.tag(TAG).d("Connected to websocket, Web Socket Instance: $socket")
        // Resetting the count makes the next drop reconnect with no delay, and clearing authFailed
        // allows reconnects again.
        reconnectAttempts = 0
        authFailed = false
        session.postState(SessionState.Connection.Connected)
        eventSubject.onNext(SocketEvent.Connected(response.headers))
    }

    fun send(event: String) {
        Timber.tag(TAG).d("Sending Web Socket Event: $event")
        socket?.send(event)
    }

    fun setEventListener(listener: WebSocketEventListener?) {
        eventListener = listener
    }

    /**
     * createSocket runs only when the URL changes, and even then it builds nothing until open()
     * has set active.
     */
    fun setUrl(url: String) {
        if (url.isEmpty()) throw IllegalArgumentException("Web socket base URL cannot be empty")
        val curUrl = this.url
        this.url = url
        if (url != curUrl) {
            createSocket()
        }
    }

    fun subscribeAuthEvents() {

        // Prior subscriptions are disposed first, so repeated calls keep a single alert
        // subscription.
        ViewUtils.disposeAll(disposables)
        disposables.add(
            session.observeAlerts()
                .ofType(SessionEvents.ServiceConfigChanged::class.java)
                .subscribe {

                    // Only the first alert carrying a non-blank cert is used, and later alerts are
                    // ignored once recoveryCert is set. The reconnect is skipped when the
                    // connection is inactive or a reconnect is already pending, but the
                    // ReconnectWithRecoveryCert alert is posted regardless.
                    if (recoveryCert.isNullOrBlank()) {
                        Timber.d("Attempting to reconnect Web Socket with recovery cert...")
                        recoveryCert = it.recoveryCert
                        scheduleReconnect()
                        session.addAlert(SessionEvents.ReconnectWithRecoveryCert(true))
                    }
                }
        )
    }

    companion object {
        private const val TAG = "WebSocket"
    }
}
