// Stand-in of the backend that cannot be had here: its in-memory state (seeded from stubs/backend/seed.json) and the
// JSON it renders from that state.
package com.welnevan.backend

import com.squareup.moshi.Moshi
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/** JSON through Moshi's untyped adapter: objects are maps, arrays lists, numbers Double on reading. */
internal object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
    fun parse(text: String): Any? = if (text.isBlank()) null else whole(adapter.fromJson(text))
    /** Whole numbers read back as Int, so ids and counts render as 1, not 1.0. */
    private fun whole(v: Any?): Any? = when (v) {
        is Double -> if (v == Math.floor(v) && Math.abs(v) < Int.MAX_VALUE) v.toInt() else v
        is Map<*, *> -> v.mapValues { whole(it.value) }
        is List<*> -> v.map { whole(it) }
        else -> v
    }
    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?> = (runCatching { parse(text) }.getOrNull() as? Map<String, Any?>) ?: emptyMap()
    fun write(value: Any?): String = adapter.toJson(value)
}

internal fun Any?.asInt(): Int? = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull()
    else -> null
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? = this as? Map<String, Any?>

@Suppress("UNCHECKED_CAST")
internal fun Any?.asList(): List<Any?> = (this as? List<Any?>) ?: emptyList()

internal fun now(): String = DateTime.now(DateTimeZone.UTC).toString()

/** A patient or dependent. [fields] are the profile's JSON fields (snake_case) that PUT may change. */
internal class User(val id: Int, var email: String?, var password: String?, val guardianId: Int?,
                    val fields: MutableMap<String, Any?>, var deleted: Boolean = false)

internal class Stream(val id: Int, val patientId: Int, var planId: Int, val fields: MutableMap<String, Any?>,
                      var survey: MutableMap<String, Any?>?, var needsVerification: Boolean)

/** type: the message_type, "Message", "ProgressNote", "Encounter" (visit events) or "UniversalMessage". */
internal class Message(val id: Int, val streamId: Int, val senderId: Int, val body: String, val createdAt: String,
                       val attachment: Map<String, Any?>? = null, val metadata: Map<String, Any?>? = null,
                       val headline: String? = null, val type: String = "Message")

/** status: "queued" (waiting for a clinician), "assigned", "closed" (ended by the care team), "left" (patient left). */
internal class Encounter(val id: Int, val streamId: Int, var providerId: Int?, var status: String, val createdAt: String)

internal class VideoSession(val sessionId: String, val streamId: Int, val token: String)

internal class Upload(val bytes: ByteArray, val contentType: String)

/** Everything the backend holds. Callers synchronize on the instance. */
internal class Store(seed: Map<String, Any?>, val base: String) {
    val sdkId = seed["sdk_id"] as String
    val openTokApiKey = seed["opentok_api_key"] as String
    val customer = fill(seed["customer"].asMap()!!)
    val plans = seed["plans"].asList().map { fill(it.asMap()!!).toMutableMap() }.associateBy { it["id"].asInt()!! }
    val payorPlans = seed["payor_plans"].asList().map { it.asMap()!! }.associateBy { it["user_id"].asInt()!! }
    val subscriberIds = seed["subscriber_ids"].asList().map { it.toString() }
    val maxDependentAge = seed["max_dependent_registration_age"].asInt()!!
    val providers = seed["providers"].asList().map { it.asMap()!! }.associateBy { it["id"].asInt()!! }
    val passwordPolicy = seed["password_policy"] as String
    val terms = fill(seed["terms_and_agreements"].asMap()!!)
    val users = LinkedHashMap<Int, User>()
    val streams = LinkedHashMap<Int, Stream>()
    val messages = LinkedHashMap<Int, Message>()
    val encounters = LinkedHashMap<Int, Encounter>()
    val invitations = seed["invitations"].asList().map { it.asMap()!!.toMutableMap() }.toMutableList()
    val resetTokens = HashMap<String, Int>()
    val devices = HashMap<Int, MutableSet<String>>()
    val videoSessions = ArrayList<VideoSession>()
    val uploads = HashMap<String, Upload>()
    val analytics = ArrayList<Map<String, Any?>>()
    val surveyAnswers = HashMap<Int, Map<String, Any?>>()
    private var nextId = 5000

    init {
        for (u in seed["users"].asList().map { it.asMap()!! }) {
            val fields = u.filterKeys { it !in setOf("id", "email", "password", "guardian_id") }.toMutableMap()
            users[u["id"].asInt()!!] = User(u["id"].asInt()!!, u["email"] as String?, u["password"] as String?,
                u["guardian_id"].asInt(), fields)
        }
        for (s in seed["streams"].asList().map { it.asMap()!! }) {
            val fields = s.filterKeys { it !in setOf("id", "patient_id", "plan_id", "patient_survey", "needs_subscriber_verification") }
            streams[s["id"].asInt()!!] = Stream(s["id"].asInt()!!, s["patient_id"].asInt()!!, s["plan_id"].asInt()!!,
                fields.toMutableMap(), s["patient_survey"].asMap()?.toMutableMap(), s["needs_subscriber_verification"] == true)
        }
        for (m in seed["messages"].asList().map { it.asMap()!! }) {
            val id = m["id"].asInt()!!
            messages[id] = Message(id, m["stream_id"].asInt()!!, m["sender_id"].asInt()!!, m["body"] as String, m["created_at"] as String,
                null, m["metadata"].asMap(), m["headline"] as String?, m["type"] as String? ?: "Message")
        }
        for (e in seed["encounters"].asList().map { it.asMap()!! }) {
            val id = e["id"].asInt()!!
            encounters[id] = Encounter(id, e["stream_id"].asInt()!!, e["provider_id"].asInt(), e["status"] as String, now())
        }
        nextId = maxOf(nextId, (messages.keys + encounters.keys + users.keys + streams.keys).maxOrNull()!! + 1)
    }

    fun newId(): Int = nextId++

    @Suppress("UNCHECKED_CAST")
    private fun fill(map: Map<String, Any?>): Map<String, Any?> =
        map.mapValues { (_, v) -> if (v is String) v.replace("{base}", base) else v }

    // ---- access rules --------------------------------------------------------------------------------------------

    /** The user and each dependent the user is guardian of. */
    fun family(userId: Int): List<User> = users.values.filter { !it.deleted && (it.id == userId || it.guardianId == userId) }

    fun streamsOf(userId: Int): List<Stream> = streams.values.filter { it.patientId == userId }

    fun canSee(userId: Int, stream: Stream): Boolean = family(userId).any { it.id == stream.patientId }

    fun activeEncounter(streamId: Int): Encounter? =
        encounters.values.lastOrNull { it.streamId == streamId && (it.status == "queued" || it.status == "assigned") }

    fun offHours(stream: Stream): Boolean = plans[stream.planId]?.get("off_hours") == true

    // ---- rendering -----------------------------------------------------------------------------------------------

    fun person(id: Int): Map<String, Any?> {
        providers[id]?.let { p ->
            return mapOf("id" to id.toString(), "name" to p["name"], "initials" to p["initials"], "type" to "Provider",
                "image_url" to "$base/assets/provider$id.png", "pronouns" to p["pronouns"])
        }
        val u = users[id] ?: return mapOf("id" to id.toString(), "name" to "Care team", "initials" to "CT", "type" to "Staff",
            "image_url" to null, "pronouns" to null)
        val name = "${u.fields["first_name"]} ${u.fields["last_name"]}"
        return mapOf("id" to id.toString(), "name" to name, "initials" to initials(u), "type" to "Patient",
            "image_url" to u?.fields?.get("profile_image_url"), "pronouns" to u?.fields?.get("pronouns"))
    }

    private fun initials(u: User?): String =
        if (u == null) "?" else "${(u.fields["first_name"] as String?)?.take(1) ?: ""}${(u.fields["last_name"] as String?)?.take(1) ?: ""}"

    /** The User fields shared by profile, dependent and stream patient. */
    fun userJson(u: User): MutableMap<String, Any?> {
        val first = u.fields["first_name"] as String?
        val last = u.fields["last_name"] as String?
        return LinkedHashMap<String, Any?>().apply {
            put("id", u.id.toString())
            put("email", u.email)
            putAll(u.fields)
            put("name", "$first $last")
            put("full_legal_name", "$first $last")
            put("initials", initials(u))
            put("type", "Patient")
            putIfAbsent("profile_image_url", null)
        }
    }

    fun dependentJson(u: User): Map<String, Any?> = userJson(u).apply {
        val streams = streamsOf(u.id).map { streamJson(it) }
        put("allowed_text_messaging_streams", streams)
        put("streams", streams)
    }

    fun profileJson(u: User): Map<String, Any?> = userJson(u).apply {
        put("max_dependent_registration_age", maxDependentAge)
        put("dependents", family(u.id).filter { it.id != u.id }.map { dependentJson(it) })
        put("streams", streamsOf(u.id).map { streamJson(it) })
        put("payor_plan", payorPlans[u.id])
    }

    fun planJson(id: Int): Map<String, Any?>? = plans[id]?.filterKeys { it != "off_hours" }

    fun encounterJson(e: Encounter): Map<String, Any?> {
        val doctor = e.providerId?.let { id -> providers[id]?.let { p ->
            mapOf("id" to id.toString(), "name" to p["name"], "bio" to p["bio"], "initials" to p["initials"],
                "profile_image_url" to "$base/assets/provider$id.png", "pronouns" to p["pronouns"]) } }
        return mapOf("id" to e.id.toString(), "stream_id" to e.streamId.toString(), "status" to e.status,
            "doctor" to doctor, "created_at" to e.createdAt, "queue_position" to queuePosition(e))
    }

    private fun queuePosition(e: Encounter): Int? = if (e.status != "queued") null else
        encounters.values.filter { it.status == "queued" }.indexOf(e)

    fun streamJson(s: Stream): Map<String, Any?> {
        val encounter = activeEncounter(s.id)
        val queued = encounters.values.filter { it.status == "queued" }
        val status = when {
            s.needsVerification -> mapOf("status" to "subscriber_verify", "headline" to "Verify your insurance",
                "body" to "Enter your subscriber ID to continue.")
            offHours(s) -> mapOf("status" to "off_hours", "headline" to "We're closed",
                "body" to "${plans[s.planId]?.get("name")} is outside its service hours.")
            encounter?.status == "assigned" -> mapOf("status" to "assigned",
                "headline" to "${providers[encounter.providerId]?.get("name")} is with you", "body" to null)
            encounter?.status == "queued" -> mapOf("status" to "unassigned", "headline" to "You're in the queue",
                "body" to "${queued.indexOf(encounter)} patient(s) ahead of you.")
            else -> null
        }
        return LinkedHashMap<String, Any?>().apply {
            put("id", s.id.toString())
            putAll(s.fields)
            put("patient", users[s.patientId]?.let { userJson(it) })
            put("plan", planJson(s.planId))
            put("active_encounter", encounter?.let { encounterJson(it) })
            put("patient_survey", s.survey)
            put("is_active", users[s.patientId]?.deleted != true)
            put("patient_queue_status", status)
            put("queue_length", queued.size)
            put("needs_subscriber_verification", s.needsVerification)
            put("plan_in_off_hours", offHours(s))
            put("last_message_id", messages.values.lastOrNull { it.streamId == s.id }?.id?.toString())
        }
    }

    fun messageJson(m: Message): Map<String, Any?> = mapOf(
        "id" to m.id.toString(), "body" to m.body, "message_type" to m.type, "stream_id" to m.streamId.toString(),
        "metadata" to m.metadata, "created_at" to m.createdAt, "sender" to person(m.senderId), "headline" to m.headline,
        "attachment" to m.attachment)
}
