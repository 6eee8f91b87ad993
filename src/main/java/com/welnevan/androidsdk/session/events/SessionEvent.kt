package com.welnevan.androidsdk.session.events

import com.welnevan.androidsdk.data.UserType

/**
 * The request channel: websocket events, CirrusSession.sendRequest in, observeRequests out.
 * secret is the stream id the event came on (null when it names none).
 */
sealed class SessionEvent(val secret: String?) {
    data class RteFailure(val errorMessage: String, val streamId: String) : SessionEvent(streamId)
    data class SessionStreamDeselected(val streamId: String) : SessionEvent(streamId)
    data class SessionStreamSelected(val encounterId: String, val messageId: String?, val streamId: String) : SessionEvent(streamId)
    data class SessionStreamUpdated(val messageId: String, val streamId: String, val authorId: Int?) : SessionEvent(streamId)
    data class SessionPlanChanged(val planId: Int) : SessionEvent(null)
    /** userId null clears the typing indicator. */
    data class Typing(val name: String, val userId: String?, val userType: UserType, val streamId: String) : SessionEvent(streamId)
    data class VideoNowEvent(val streamId: String) : SessionEvent(streamId)
}
