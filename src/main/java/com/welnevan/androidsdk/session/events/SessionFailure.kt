/*
 * Groups failure kinds under a sealed hierarchy; InvalidResponse carries a message.
 */
package com.welnevan.androidsdk.session.events

/**
 * The failure channel: CirrusSession.postMetaData.
 */
sealed class SessionFailure {
    sealed class FailureKind : SessionFailure() {
        data class InvalidResponse(val message: String) : FailureKind()
    }
}
