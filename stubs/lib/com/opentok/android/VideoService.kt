// Stand-in for the OpenTok video cloud (no class of the real SDK; the real SDK talks to the vendor's servers).
// It issues session ids and tokens as a backend's server SDK asks for them, checks the token a Session connects with,
// keeps who is connected to each session and the stream each one publishes, and tells the other connected Sessions.
// The care team's side of a visit (a provider joining, publishing, leaving) is reached through join().
package com.opentok.android

import java.util.UUID

object VideoService {

    private class Room(val apiKey: String) {
        val tokens = HashSet<String>()
        val members = ArrayList<Member>()
    }

    private val rooms = HashMap<String, Room>()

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
            if (rooms[sessionId]?.members?.remove(this) == true) {
                others().forEach { it.client?.remoteConnectionDestroyed(connection) }
            }
        }

        internal fun isLive(s: Stream) = synchronized(VideoService) { rooms[sessionId]?.members?.any { it.stream == s } == true }

        private fun others() = rooms[sessionId]?.members.orEmpty().filter { it !== this }
    }

    @Synchronized
    fun createSession(apiKey: String): String {
        val sessionId = "2_" + UUID.randomUUID()
        rooms[sessionId] = Room(apiKey)
        return sessionId
    }

    @Synchronized
    fun generateToken(sessionId: String): String {
        val room = rooms[sessionId] ?: throw IllegalArgumentException("Unknown session $sessionId")
        return ("T1==" + UUID.randomUUID().toString().replace("-", "")).also { room.tokens.add(it) }
    }

    /** Joins a session on the care team's side; the app's Sessions connected to it are told. */
    fun join(sessionId: String, data: String? = null): Member = join(sessionId, data, null)

    @Synchronized
    internal fun refusal(apiKey: String, sessionId: String, token: String): OpentokError.ErrorCode? {
        val room = rooms[sessionId]
        return when {
            room == null || room.apiKey != apiKey -> OpentokError.ErrorCode.InvalidSessionId
            token !in room.tokens -> OpentokError.ErrorCode.AuthorizationFailure
            else -> null
        }
    }

    @Synchronized
    internal fun join(sessionId: String, data: String?, client: Session?): Member {
        val room = rooms[sessionId] ?: throw IllegalArgumentException("Unknown session $sessionId")
        val member = Member(sessionId, Connection(UUID.randomUUID().toString(), data), client)
        for (other in room.members) {
            other.client?.remoteConnectionCreated(member.connection)
            client?.remoteConnectionCreated(other.connection)
            other.stream?.let { client?.remoteStreamReceived(it) }
        }
        room.members.add(member)
        return member
    }
}
