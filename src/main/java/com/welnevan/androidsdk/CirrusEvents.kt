package com.welnevan.androidsdk

/**
 * Session-wide status and error events: CirrusSession.postEvent in, observeEvents out.
 */
enum class CirrusEvents {
    SUCCESS,
    USER_INTERACTION,
    LOGGED_OUT,
    INVALID_JWT,
    MISSING_SECRET,
    MISSING_JWT,
    AUTHENTICATION_ERROR,
    CONNECTION_ERROR,
    UNKNOWN_ERROR
}

/**
 * Kinds of error screens a host app may replace through WelneVan.errorViewProvider.
 */
enum class ErrorType {
    AUTHENTICATION,
    CONNECTION,
    LOGGED_OUT,
    UNKNOWN
}

/**
 * Diagnostic events of the video visit, logged through CirrusSession.postDataEvent.
 */
object CirrusDataEvents {
    sealed class Event {
        data class ConnectionEvent(val params: Map<String, String>) : Event()
        data class OpentokErrorEvent(val exception: Throwable?, val params: Map<String, String>) : Event()
    }
}
