/*
 * Routes session metadata by event name. For "message:new" it marks the stream notified. For
 * "video:now" it marks the stream notified and also read. In both cases, if the stream id is still
 * in unreadIds, it posts a stream request action and a stream-select alert. The unread check runs
 * after the marks, so it sees whatever state they leave. Other event names are ignored.
 */
package com.welnevan.androidsdk.session

import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.androidsdk.session.events.SessionEvents

internal class MetaDataRouter(private val session: CirrusSession) {

    private fun handleNewMessage(metaData: SessionMetaData) {
        this.session.markNotified(metaData.streamId)

        // A null unreadIds counts as not unread, so nothing is posted.
        if (this.session.unreadIds?.contains(metaData.streamId) == true) {
            val action = SessionAction.SessionStreamRequest(metaData.streamId)
            this.session.postMessageUpdate(action)

            val stream = SessionEvents.StreamSelectRequest(metaData.streamId)
            this.session.addAlert(stream)
        }
    }

    private fun handleVideoNow(metaData: SessionMetaData) {
        this.session.markNotified(metaData.streamId)
        this.session.markRead(metaData.streamId)

        if (this.session.unreadIds?.contains(metaData.streamId) == true) {
            val action = SessionAction.SessionStreamRequest(metaData.streamId)
            this.session.postMessageUpdate(action)

            val stream = SessionEvents.StreamSelectRequest(metaData.streamId)
            this.session.addAlert(stream)
        }
    }

    fun onMetaData(metaData: SessionMetaData) {
        when (metaData.event) {
            "message:new" -> handleNewMessage(metaData)
            "video:now" -> handleVideoNow(metaData)
        }
    }

    companion object
}
