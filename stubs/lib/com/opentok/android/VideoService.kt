// Stand-in for the OpenTok video cloud (no class of the real SDK; the real SDK talks to the vendor's servers).
// It checks the session id and token a Session connects with (as a backend issues them with the vendor's server SDK:
// the session id names the project's API key, the token is "T1==" + Base64 of "session_id=...&expire_time=<s>&..."),
// keeps who is connected to each session and the stream each one publishes, and tells the other connected Sessions.
// The care team's side of a visit (a provider joining, publishing, leaving) is reached through join().
package com.opentok.android

import java.util.Base64
import java.util.UUID

object VideoService {

    private val rooms = HashMap<String, ArrayList<Member>>()

    /** One connection to a session: the app's Session (client) or the care team's side (client null). */
    class Member internal constructor(val sessionId: String, val connection: Connection, internal val client: Session?) {
        var stream: Stream? = null
            private set

        fun publish(): Stream = synchronized(VideoService) {
            stream ?: Stream(UUID.randomUUID().toString(), connection).also { s ->
                stream = s
                others().forEach { it.client?.remoteStreamReceived(s) }
            }
        }

        fun unpublish() = synchronized(VideoService) {
            stream?.let { s ->
                stream = null
                others().forEach { it.client?.remoteStreamDropped(s) }
            }
        }

        fun leave() = synchronized(VideoService) {
            unpublish()
            if (rooms[sessionId]?.remove(this) == true) {
                others().forEach { it.client?.remoteConnectionDestroyed(connection) }
            }
        }

        internal fun isLive(s: Stream) = synchronized(VideoService) { rooms[sessionId]?.any { it.stream == s } == true }

        private fun others() = rooms[sessionId].orEmpty().filter { it !== this }
    }

    /** Joins a session on the care team's side; the app's Sessions connected to it are told. */
    fun join(sessionId: String, data: String? = null): Member = join(sessionId, data, null)

    internal fun refusal(apiKey: String, sessionId: String, token: String): OpentokError.ErrorCode? {
        val claims = runCatching { String(Base64.getDecoder().decode(token.removePrefix("T1=="))) }.getOrDefault("")
            .split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        return when {
            apiKey.isEmpty() || !sessionId.substringAfter('_').startsWith("MX4$apiKey") -> OpentokError.ErrorCode.InvalidSessionId
            !token.startsWith("T1==") || claims["session_id"] != sessionId -> OpentokError.ErrorCode.AuthorizationFailure
            (claims["expire_time"]?.toLongOrNull() ?: 0) * 1000 < System.currentTimeMillis() -> OpentokError.ErrorCode.AuthorizationFailure
            else -> null
        }
    }

    @Synchronized
    internal fun join(sessionId: String, data: String?, client: Session?): Member {
        val room = rooms.getOrPut(sessionId) { ArrayList() }
        val member = Member(sessionId, Connection(UUID.randomUUID().toString(), data), client)
        for (other in room) {
            other.client?.remoteConnectionCreated(member.connection)
            client?.remoteConnectionCreated(other.connection)
            other.stream?.let { client?.remoteStreamReceived(it) }
        }
        room.add(member)
        return member
    }
}
