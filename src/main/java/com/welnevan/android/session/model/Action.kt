package com.welnevan.android.session.model

/**
 * Requests published through SessionManager.publishSessionEvent.
 */
abstract class Action {
    object ClearSession : Action()
}

class SetApiUrlAction(val url: String) : Action()

class SetWebUrlAction(val url: String) : Action()

class SetMockingAction(val enabled: Boolean) : Action()

class SetLoggingAction(val enabled: Boolean) : Action()

/**
 * Events that the screens announce to the session's observers.
 */
sealed class SessionEvent : Action() {
    object Rooted : SessionEvent()
    object LoggedIn : SessionEvent()
}
