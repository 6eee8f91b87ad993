package com.welnevan.androidsdk.session.events

import com.welnevan.androidsdk.data.Doctor
import com.welnevan.androidsdk.shared.data.AnalyticsEvent
import java.security.cert.X509Certificate

/**
 * The alert channel: CirrusSession.addAlert in, CirrusSession.observeAlerts out.
 */
sealed class SessionEvents {
    object SslErrorAction : SessionEvents()
    object NetworkLost : SessionEvents()
    object NetworkUnavailable : SessionEvents()
    object SessionErrorState : SessionEvents()
    data class SessionRecoveryCertState(val cert: X509Certificate) : SessionEvents()
    data class StreamSelectRequest(val streamId: String) : SessionEvents()

    sealed class LoadingState : SessionEvents() {
        object AuthError : LoadingState()
        object LoadingStarted : LoadingState()
        object LoadingFinished : LoadingState()
        object SessionRefreshAction : LoadingState()
    }

    /** A new certificate pin: services and the websocket are rebuilt with it. */
    data class ServiceConfigChanged(val recoveryCert: String?) : SessionEvents()
    object ServiceRebuilding : SessionEvents()
    data class ReconnectWithRecoveryCert(val reconnecting: Boolean) : SessionEvents()

    /** Posted to the backend's analytics endpoint by the started session. */
    data class TrackAnalyticsEventAction(val event: AnalyticsEvent) : SessionEvents()
    /** Stream ids the websocket subscribes to. */
    data class SubscribeStreamsAction(val streamIds: List<String>) : SessionEvents()
    /** Published on the websocket as message:typing. */
    data class TypingAction(val name: String, val streamId: String) : SessionEvents()
    /** The profile changed on the server: fetch it again. */
    class SessionAlert : SessionEvents()

    sealed class Alert : SessionEvents() {
        data class ProviderSelected(val doctor: Doctor) : Alert()
        data class Error(val title: String, val message: String) : Alert()
    }
}
