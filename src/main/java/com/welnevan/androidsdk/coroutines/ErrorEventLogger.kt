/*
 * Turns video-session failures and connection events into data events posted through SdkSession.
 * Both public paths build a string map of reason, session, stream and encounter ids. The OpenTok
 * path puts the error's domain, code and message in front of those four. logError only relays to
 * logConnectionEvent, so those failures arrive as plain connection events.
 */
package com.welnevan.androidsdk.coroutines

import com.welnevan.androidsdk.CirrusDataEvents
import com.welnevan.androidsdk.session.SdkSession
import com.opentok.android.OpentokError

object ErrorEventLogger {

    private fun buildEventParams(connectionReason: String, openTokSessionId: String?, streamId: String?,
                                  encounterId: String?): Map<String, String> {
        // Each null id becomes a placeholder string, so the map is always Map<String, String> and
        // always holds all four keys.
        val sesId = openTokSessionId ?: "no_session_id"
        val strmId = streamId ?: "no_stream_id"
        val encntrId = encounterId ?: "no_encounter_id"
        return mapOf(
            Pair("Reason", connectionReason),
            Pair("Opentok Session ID", sesId),
            Pair("Stream ID", strmId),
            Pair("Encounter ID", encntrId))
    }

    private fun buildOpentokErrorParams(exception: OpentokError, connectionReason: String, openTokSessionId: String?, streamId: String?,
                                  encounterId: String?): Map<String, String> {
        val sesId = openTokSessionId ?: "no_session_id"
        val strmId = streamId ?: "no_stream_id"
        val encntrId = encounterId ?: "no_encounter_id"
        // The ids are already defaulted here, so buildEventParams' own fallbacks never apply on
        // this path. Its four keys share none with the three error keys, so the "+" merge loses
        // nothing.
        return mapOf(
            Pair("OpentokErrorDomain", exception.errorDomain.name),
            Pair("OpentokErrorCode", exception.errorCode.name),
            Pair("OpentokErrorMessage", exception.message)) + buildEventParams(connectionReason, sesId, strmId, encntrId)
    }

    fun logConnectionEvent(connectionReason: String, openTokSessionId: String?, streamId: String?,
                           encounterId: String?) {
        val eventParams = buildEventParams(connectionReason, openTokSessionId, streamId, encounterId)
        SdkSession.postDataEvent(CirrusDataEvents.Event.ConnectionEvent(eventParams))
    }

    /** A failure around a video visit (e.g. permissions denied), sent as a connection event with its reason. */
    fun logError(reason: String, openTokSessionId: String?, streamId: String?, encounterId: String?) {
        logConnectionEvent(reason, openTokSessionId, streamId, encounterId)
    }

    fun logOpentokError(exception: OpentokError, connectionReason: String, openTokSessionId: String?, streamId: String?,
                        encounterId: String?) {
        val eventParams = buildOpentokErrorParams(exception, connectionReason, openTokSessionId, streamId, encounterId)
        // The wrapped exception travels in the event beside the map, separate from the message
        // string.
        SdkSession.postDataEvent(CirrusDataEvents.Event.OpentokErrorEvent(exception.exception, eventParams))
    }
}
