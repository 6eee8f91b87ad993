package com.welnevan.android.session.model

/**
 * The app session's states, posted through SessionManager.setState and read from getState.
 */
sealed class State {
    /** The session was cleared: the stored token and passcode are gone. */
    object LoggedOut : State()

    /** The lock-out timer fired while the app was in the background. */
    object Locked : State()

    /** The device-lock flag that setRooted writes; true on a rooted device. */
    class RootStatus(val isRooted: Boolean) : State()

    /** The passcode was created or entered correctly. */
    object PinVerified : State()
}
