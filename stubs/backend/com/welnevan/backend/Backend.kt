// Stand-in of the backend that cannot be had here (the app's and the SDK's server): HTTPS + WSS on 127.0.0.1, in-memory
// state seeded from stubs/backend/seed.json, and care-team calls for tests and the start.
package com.welnevan.backend

import okhttp3.mockwebserver.MockWebServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.util.Base64

/**
 * The backend stand-in. One instance per JVM: `Backend.shared()` starts it (once) and returns it.
 *
 * - Serves HTTPS and WSS on 127.0.0.1 at port 18443 (system property `welnevan.backend.port` overrides), with a
 *   self-signed certificate for localhost / 127.0.0.1 that [shared] makes the JVM trust (javax.net.ssl.trustStore*,
 *   so OkHttp's default trust manager, RESTRICTED_TLS included, accepts it).
 * - URLs: [baseUrl] `https://127.0.0.1:18443` (the app's `api_base_url` is `"$baseUrl/"`), [apiRootUrl] (JWT claim
 *   api_root_url; SDK REST at `$apiRootUrl/sdk/v2/`), [websocketRootUrl] (claim websocket_root_url; socket at
 *   `$websocketRootUrl/v2`), [certBaseUrl] (recovery certificate files `mobile.der`, `mobile.signature`,
 *   `hermes/...`, signed with the seed's recovery key whose public half is [recoveryPublicKeyBase64]).
 * - [sdkSecret]: Base64 of UTF-8 JSON {"publicKey":"<PEM>","jwtSecret":"<text>"} matching the JWT signing key.
 *   Access tokens: RS256, claims sub (user id), api_root_url, websocket_root_url, sdk_id, exp. SDK calls accept
 *   `Authorization: Bearer <access token>` or `Bearer <HS256 JWT signed with jwtSecret, claim "token" = access token>`.
 * - App REST (`$baseUrl/app/v1/...`): sdk_access_token, invitations/{token}, registrations, passwords (POST/PUT),
 *   invitations/resend, as COMMON.md says. [resetTokenFor] gives the reset token that forgot-password issued.
 * - SDK REST: every endpoint of WelneVanService; JSON snake_case of the model properties (see Store.kt render
 *   functions: profile / dependent / stream / encounter / message / customer). Message history: newest first,
 *   `max_id` inclusive, `links.next` = id of the next older message or null.
 * - Websocket (`$websocketRootUrl/v2`): subscribe {"subscribe":["stream:<id>"]}; frames sent:
 *   {"event","channel":"<stream id>","data":{...}}; a bad token is closed with 4001 (expired: 4022).
 * - Seed: patient [PATIENT_EMAIL] / [PATIENT_PASSWORD] (user 1) with dependent 2 (Sam); streams 11 (Primary care,
 *   30 messages, 1028 a progress note, encounter 501 assigned to Dr. Ada Quinn, provider 101), 12 (Behavioral health,
 *   survey with questions 1-4, 1 and 2 required; images not allowed),
 *   13 (Urgent care, plan in off hours: sending answers 422), 14 (needs subscriber verification; subscriber ids
 *   W100200300 / W555000111 pass), 21 (dependent's Pediatrics); invitation tokens INVITE-PENDING-1 (valid) and
 *   INVITE-USED-1 (406).
 * - State rules: a patient's text in a stream with no open encounter queues one (`encounter:updated`); leaving the
 *   queue (PUT encounters) or [closeEncounter] ends it (`encounter:destroyed`) and posts an "Encounter" message; a
 *   benefit check answers over the socket ~0.2 s later (known subscriber id: `benefits:updated`, else
 *   `benefits:rte-failure`); DELETE profile closes the user's sockets with 4001 and refuses the account from then on.
 * - Care-team calls (each changes state and pushes the frame): [providerPost], [providerProgressNote],
 *   [providerTyping], [openEncounter], [closeEncounter], [startVideoVisit], [answerBenefitCheck], [startPlan],
 *   [setOffHours], [closeSockets], [addInvitation]; readers: [accessToken], [resetTokenFor], [resendCount], [messages],
 *   [analyticsEvents], [devices], [subscribers], [isValidVideoToken]. Video sessions: id "2_MX4<api key>fn4...", token "T1==" + Base64 of
 *   "session_id=...&create_time=...&expire_time=...&role=publisher&...", api key [openTokApiKey].
 */
class Backend private constructor(val port: Int) : Closeable {
    private lateinit var server: MockWebServer
    internal val store: Store
    internal val tokens: Tokens
    internal val hub = Hub(this)
    private val routes: Routes

    val baseUrl = "https://127.0.0.1:$port"
    val apiRootUrl get() = baseUrl
    val websocketRootUrl = "wss://127.0.0.1:$port/websocket"
    val certBaseUrl = "$baseUrl/certs/"

    init {
        val seed = Json.obj(seedFile().readText())
        store = Store(seed, baseUrl)
        tokens = Tokens(seed["keys"].asMap()!!, store.sdkId)
        routes = Routes(this)
        bind()
    }

    /**
     * Binds 127.0.0.1:[port]. While another process holds the port (another test run on this machine), it waits for
     * it, up to `welnevan.backend.wait` seconds (default 600).
     */
    private fun bind() {
        val deadline = System.currentTimeMillis() + (System.getProperty("welnevan.backend.wait")?.toLongOrNull() ?: 600) * 1000
        while (true) {
            server = MockWebServer()
            server.dispatcher = routes
            server.useHttps(okhttp3.tls.HandshakeCertificates.Builder().heldCertificate(Tokens.certificate).build()
                .sslSocketFactory(), false)
            try {
                server.start(InetAddress.getByName("127.0.0.1"), port)
                return
            } catch (e: java.net.BindException) {
                runCatching { server.shutdown() }
                if (System.currentTimeMillis() > deadline) throw e
                System.err.println("backend stand-in: port $port is busy, waiting")
                Thread.sleep(1000)
            }
        }
    }

    val sdkSecret: String get() = tokens.sdkSecret()
    val sdkId: String get() = store.sdkId
    val jwtSecret: String get() = tokens.jwtSecret
    val recoveryPublicKeyBase64: String get() = tokens.recoveryPublicBase64
    val openTokApiKey: String get() = store.openTokApiKey
    /** DER of the server's TLS certificate (also served as the recovery certificate `mobile.der`). */
    val certificateDer: ByteArray get() = Tokens.certificate.certificate.encoded

    /** A fresh access token for [userId], as sign-in would give (lifetime in seconds; negative for an expired one). */
    fun accessToken(userId: Int = 1, lifetimeSeconds: Long = ACCESS_TOKEN_LIFETIME): String =
        tokens.accessToken(userId, apiRootUrl, websocketRootUrl, lifetimeSeconds)

    fun resetTokenFor(email: String): String? = sync { store.resetTokens.entries.lastOrNull { store.users[it.value]?.email == email }?.key }

    // ---- care-team side ----------------------------------------------------------------------------------------

    /**
     * A provider posts [body] in [streamId]: stored, pushes `message:added`; a queued encounter of the stream is
     * taken by this provider first (`encounter:updated`, action "assigned"). Returns the message id.
     */
    fun providerPost(streamId: Int, body: String, providerId: Int = 101, metadata: Map<String, Any?>? = null): Int = sync {
        if (store.activeEncounter(streamId)?.status == "queued") openEncounter(streamId, providerId)
        addMessage(streamId, providerId, body, metadata = metadata)
    }

    /** A provider writes a progress note (message_type "ProgressNote", headline [title]); pushes `message:added`. */
    fun providerProgressNote(streamId: Int, title: String, body: String, providerId: Int = 101): Int = sync {
        addMessage(streamId, providerId, body, metadata = mapOf("progressNote" to mapOf("title" to title, "body" to body)),
            headline = title, type = "ProgressNote")
    }

    /** A provider types in [streamId]: pushes `message:typing` with the provider's name, user_type "Provider". */
    fun providerTyping(streamId: Int, providerId: Int = 101) {
        val name = sync { store.providers[providerId]?.get("name") as String }
        hub.push(streamId, "message:typing", mapOf("name" to name, "user_id" to providerId, "user_type" to "Provider"))
    }

    /** Opens an encounter in [streamId]: assigned to [providerId], or queued when it is null. Pushes `encounter:updated`. */
    fun openEncounter(streamId: Int, providerId: Int? = 101): Int = sync {
        val open = store.activeEncounter(streamId)
        val e = open ?: Encounter(store.newId(), streamId, null, "queued", now()).also { store.encounters[it.id] = it }
        if (providerId != null) { e.providerId = providerId; e.status = "assigned" }
        hub.push(streamId, "encounter:updated", mapOf("encounter_id" to e.id.toString(), "meta" to mapOf("action" to e.status)))
        e.id
    }

    /**
     * Closes the stream's active encounter (status "closed"): pushes `encounter:destroyed`, then posts the visit event
     * (message_type "Encounter", metadata action "dismiss") with its `message:added`. False when none is open.
     */
    fun closeEncounter(streamId: Int): Boolean = sync {
        val e = store.activeEncounter(streamId) ?: return@sync false
        endEncounter(e, "closed", "dismiss", "${store.providers[e.providerId]?.get("name") ?: "The care team"} ended the visit.")
        true
    }

    /** Ends [e] (status [status]): `encounter:destroyed`, then an "Encounter" message with the metadata [action]. */
    internal fun endEncounter(e: Encounter, status: String, action: String, text: String, senderId: Int = e.providerId ?: 0) {
        e.status = status
        hub.push(e.streamId, "encounter:destroyed", mapOf("encounter_id" to e.id.toString()))
        addMessage(e.streamId, senderId, text, metadata = mapOf("action" to action), type = "Encounter")
    }

    /** Starts a video visit in [streamId]: a video session, a message with a "video_now" button, pushes `video:now`. */
    fun startVideoVisit(streamId: Int, providerId: Int = 101): String = sync {
        val session = newVideoSession(streamId, providerId)
        addMessage(streamId, providerId, "Your clinician started a video visit.", metadata = mapOf("action_button" to
            mapOf("action" to "video_now", "label" to "Join video visit", "stream_id" to streamId.toString(),
                "expires_at" to org.joda.time.DateTime.now().plusMinutes(15).toString())))
        hub.push(streamId, "video:now", mapOf("session_id" to session.sessionId))
        session.sessionId
    }

    /** Answers the benefit check of [streamId]: `benefits:updated` (verified) or `benefits:rte-failure` with [errorMessage]. */
    fun answerBenefitCheck(streamId: Int, approved: Boolean, errorMessage: String = "We could not verify your coverage.") = sync {
        val s = store.streams[streamId] ?: return@sync
        if (approved) {
            s.needsVerification = false
            hub.push(streamId, "benefits:updated", mapOf("stream_id" to streamId.toString()))
        } else hub.push(streamId, "benefits:rte-failure", mapOf("error_message" to errorMessage))
    }

    /** Moves [streamId] to plan [planId]: pushes `plan:started` with plan_id. */
    fun startPlan(streamId: Int, planId: Int) = sync {
        store.streams[streamId]?.planId = planId
        hub.push(streamId, "plan:started", mapOf("plan_id" to planId))
    }

    /** Puts a plan in or out of its off hours (a message sent to its streams then answers 422). */
    fun setOffHours(planId: Int, offHours: Boolean) = sync { store.plans[planId]?.put("off_hours", offHours); Unit }

    /** Adds a pending invitation (GET invitations/{token} then accepts it, resend finds it by [email]). */
    fun addInvitation(token: String, email: String, firstName: String = "Ana", lastName: String = "Diaz") = sync {
        store.invitations += mutableMapOf("token" to token, "email" to email, "first_name" to firstName, "last_name" to lastName,
            "zipcode" to "10001", "gender" to "female", "dob" to "1992-05-06", "used" to false)
        Unit
    }

    /** How many times the invitation of [email] was resent. */
    fun resendCount(email: String): Int = sync { store.invitations.filter { it["email"] == email }.sumOf { (it["resent"] as? Int) ?: 0 } }

    /** Closes the sockets of [userId] with [code] (4001 / 4022: an authentication failure for the SDK). */
    fun closeSockets(userId: Int = 1, code: Int = 4001, reason: String = "unauthorized") = hub.disconnect(userId, code, reason)

    fun messages(streamId: Int): List<String> = sync { store.messages.values.filter { it.streamId == streamId }.map { it.body } }
    fun analyticsEvents(): List<Map<String, Any?>> = sync { store.analytics.toList() }
    fun devices(userId: Int = 1): Set<String> = sync { store.devices[userId]?.toSet() ?: emptySet() }
    fun subscribers(streamId: Int): Int = hub.subscribers(streamId)
    fun isValidVideoToken(sessionId: String, token: String): Boolean =
        sync { store.videoSessions.any { it.sessionId == sessionId && it.token == token } }

    // ---- shared internals --------------------------------------------------------------------------------------

    internal fun <T> sync(block: () -> T): T = synchronized(store) { block() }

    internal fun userActive(userId: Int) = sync { store.users[userId]?.deleted == false }
    internal fun canRead(userId: Int, streamId: Int) = sync { store.streams[streamId]?.let { store.canSee(userId, it) } == true }

    /** Stores a message (under the store lock), opens a queued encounter for a patient's first word, pushes frames. */
    internal fun addMessage(streamId: Int, senderId: Int, body: String, attachment: Map<String, Any?>? = null,
                            metadata: Map<String, Any?>? = null, headline: String? = null, type: String = "Message"): Int {
        val m = Message(store.newId(), streamId, senderId, body, now(), attachment, metadata, headline, type)
        store.messages[m.id] = m
        if (type == "Message" && senderId in store.users && store.activeEncounter(streamId) == null) {
            val e = Encounter(store.newId(), streamId, null, "queued", now())
            store.encounters[e.id] = e
            hub.push(streamId, "encounter:updated", mapOf("encounter_id" to e.id.toString(), "meta" to mapOf("action" to "queued")))
        }
        hub.push(streamId, "message:added", mapOf("message_id" to m.id, "author_id" to senderId, "stream_id" to streamId.toString()))
        return m.id
    }

    /** An OpenTok-style session for the stand-in video service: id, token "T1==<base64 of session/role/expiry>". */
    internal fun newVideoSession(streamId: Int, userId: Int): VideoSession {
        val id = "2_MX4${store.openTokApiKey}fn4$streamId-${store.newId()}"
        val expire = System.currentTimeMillis() / 1000 + 3600
        val token = "T1==" + Base64.getEncoder().encodeToString(
            "session_id=$id&create_time=${expire - 3600}&expire_time=$expire&role=publisher&connection_data=user_id=$userId".toByteArray())
        return VideoSession(id, streamId, token).also { store.videoSessions += it }
    }

    override fun close() {
        hub.closeAll()
        runCatching { server.shutdown() }
    }

    companion object {
        const val PATIENT_EMAIL = "pat@example.com"
        const val PATIENT_PASSWORD = "Password1!"
        const val ACCESS_TOKEN_LIFETIME = 1209000L
        private const val REGISTRY = "com.welnevan.backend.running"
        private var instance: Backend? = null

        /**
         * The running backend of this JVM, started on first use. Robolectric loads test classes once per sandbox: a
         * backend started from another class loader is closed (through the JVM-wide registry) and a fresh one
         * started, so one server holds the port at a time.
         */
        @JvmStatic
        @Synchronized
        fun shared(): Backend {
            val props = System.getProperties()
            synchronized(props) {
                val current = instance
                if (current != null && props[REGISTRY] === current) return current
                (props[REGISTRY] as? Closeable)?.close()
                Tokens.trustCertificate(Tokens.certificate)
                val port = System.getProperty("welnevan.backend.port")?.toIntOrNull() ?: 18443
                return Backend(port).also { instance = it; props[REGISTRY] = it }
            }
        }

        private fun seedFile(): File {
            System.getProperty("welnevan.backend.seed")?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/backend/seed.json")
                if (f.isFile) return f
                dir = dir.parentFile
            }
            error("stubs/backend/seed.json not found from ${System.getProperty("user.dir")}")
        }
    }
}
