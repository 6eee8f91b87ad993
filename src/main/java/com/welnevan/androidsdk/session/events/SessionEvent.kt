package com.welnevan.androidsdk.session.events

import com.welnevan.androidsdk.data.UserType

/**
 * The request channel: websocket events, CirrusSession.sendRequest in, observeRequests out.
 * secret is the stream id the event came on (null when it names none).
 */
sealed class SessionEvent(val secret: String?) {
    data class RteFailure(val errorMessage: String, val streamId: String) : SessionEvent(streamId)
    data class BenefitsUpdated(val streamId: String) : SessionEvent(streamId)
    data class EncounterUpdated(val encounterId: String, val messageId: String?, val streamId: String) : SessionEvent(streamId)
    data class MessageAdded(val messageId: String, val streamId: String, val authorId: Int?) : SessionEvent(streamId)
    data class PlanStarted(val planId: Int) : SessionEvent(null)
    /** userId null clears the typing indicator. */
    data class Typing(val name: String, val userId: String?, val userType: UserType, val streamId: String) : SessionEvent(streamId)
    data class VideoNowEvent(val streamId: String) : SessionEvent(streamId)
}
