/*
 * Lists the values carried on the session's message-update channel, from stream requests and
 * updates to loading, typing, send-failure and list-diff notices. Errors sit under a nested sealed
 * class so observers can match them as a group.
 */
package com.welnevan.androidsdk.session.events

import androidx.recyclerview.widget.DiffUtil
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.SendMessageFailureReason
import com.welnevan.androidsdk.data.Stream

/**
 * The message-update channel: CirrusSession.postMessageUpdate in, observeMessageUpdates out.
 */
sealed class SessionAction {
    /**
     * SdkSession stores this id as secret and clears its unread mark; a null id only clears
     * secret.
     */
    data class SessionStreamRequest(val streamId: String?) : SessionAction()
    data class SessionStreamUpdate(val stream: Stream) : SessionAction()
    data class LoadingEvent(val isLoading: Boolean) : SessionAction()
    object StreamEventsEndedEvent : SessionAction()
    data class SendMessageFailedEvent(
        val message: Message,
        val reason: SendMessageFailureReason,
        val errorMessage: String? = null
    ) : SessionAction()
    data class TempMessageReplacedEvent(val replaced: Boolean) : SessionAction()
    data class TypingChanged(val isTyping: Boolean) : SessionAction()
    data class OtherStreamUpdated(val streamId: String?) : SessionAction()
    /** Posted by the message store after each change of its list. */
    class DiffResult(val result: DiffUtil.DiffResult) : SessionAction()

    sealed class ErrorEvent : SessionAction() {
        data class SessionStreamNullError(val message: String) : ErrorEvent()
    }
}
