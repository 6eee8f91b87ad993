package com.welnevan.androidsdk.session.events

import com.welnevan.androidsdk.data.Dependent

/**
 * The state channel: CirrusSession.postState in, CirrusSession.state out.
 */
sealed class SessionState {
    sealed class Socket : SessionState() {
        data class Connected(val payload: Any?) : Socket()
    }

    sealed class Connection : SessionState() {
        object Connected : Connection()
        object Disconnected : Connection()
        /** retryIn: seconds left before the websocket reconnects (0: now). */
        data class Reconnecting(val retryIn: Long = 0L) : Connection()
    }

    data class ActiveStream(val secret: String) : SessionState()
    data class DependentSelectedAction(val dependent: Dependent) : SessionState()
    data class SessionStateChanged(val redDotUpdate: RedDotUpdate) : SessionState()
    object SessionStateLoggedOut : SessionState()
}

/**
 * Unread state: selfRedDot for the user's own streams, userUpdates per dependent, visible when any
 * dependent has unread streams, selections per stream (selected = unread).
 */
data class RedDotUpdate(
    val selfRedDot: Boolean,
    val userUpdates: List<UserRedDotUpdate>,
    val visible: Boolean,
    val selections: List<StreamSelection>
)

data class UserRedDotUpdate(val userId: String, val redDot: Boolean)

data class StreamSelection(val streamId: String, val selected: Boolean)
