// Stand-in of the backend that cannot be had here: the SDK's REST under /sdk/v2/ (every endpoint of WelneVanService),
// answered for the signed-in user from the in-memory state. Runs under the store lock.
package com.welnevan.backend

import com.welnevan.backend.Routes.Companion.empty
import com.welnevan.backend.Routes.Companion.error
import com.welnevan.backend.Routes.Companion.invalid
import com.welnevan.backend.Routes.Companion.json
import com.welnevan.backend.Routes.Companion.refused
import okhttp3.mockwebserver.MockResponse
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

internal class SdkRoutes(private val backend: Backend, private val userId: Int) {
    private val store = backend.store
    private val user = store.users.getValue(userId)

    fun handle(call: Routes.Call, p: List<String>): MockResponse {
        val m = call.method
        val id = p.getOrNull(1)
        return when {
            p == listOf("profile") && m == "GET" -> json(200, store.profileJson(user))
            p == listOf("profile") && m == "PUT" -> update(user, call) ?: json(200, store.profileJson(user))
            p == listOf("profile") && m == "DELETE" -> deleteAccount()
            p.size == 3 && p[0] == "devices" && p[1] == "android" -> device(p[2], m)
            p == listOf("customer") && m == "GET" -> json(200, store.customer)
            p == listOf("sessions") && m == "DELETE" -> { store.devices.remove(userId); empty() }
            p.size == 2 && p[0] == "streams" && m == "GET" -> stream(id) { json(200, store.streamJson(it)) }
            p.size == 3 && p[0] == "streams" && p[2] == "surveys" && m == "PATCH" -> stream(id) { survey(it, call.fields) }
            p.size == 3 && p[0] == "streams" && p[2] == "messages" && m == "POST" -> stream(id) { send(it, call) }
            p.size == 3 && p[0] == "streams" && p[2] == "messages" && m == "GET" -> stream(id) { history(it, call.query) }
            p.size == 3 && p[0] == "streams" && p[2] == "video_sessions" && m == "POST" -> stream(id) {
                val s = backend.newVideoSession(it.id, userId)
                json(200, mapOf("session_id" to s.sessionId, "token" to s.token, "api_key" to store.openTokApiKey))
            }
            p.size == 2 && p[0] == "messages" && m == "GET" -> {
                val msg = id?.toIntOrNull()?.let { store.messages[it] }
                if (msg == null || !backend.canRead(userId, msg.streamId)) error(404, "no message $id")
                else json(200, store.messageJson(msg))
            }
            p.size == 2 && p[0] == "encounters" -> encounter(id, m, call.fields)
            p == listOf("dependents") && m == "POST" -> addDependent(call.fields)
            p.size == 2 && p[0] == "dependents" && m == "PUT" -> {
                val dep = id?.toIntOrNull()?.let { store.users[it] }
                if (dep == null || dep.guardianId != userId || dep.deleted) error(404, "no dependent $id")
                else update(dep, call) ?: json(200, store.dependentJson(dep))
            }
            p == listOf("rte", "benefit_check") && m == "POST" -> benefitCheck(call.fields)
            p == listOf("analytics") && m == "POST" -> {
                store.analytics += mapOf("user_id" to userId, "event_name" to call.fields["event_name"], "metadata" to call.fields["metadata"])
                json(200, emptyMap<String, Any?>())
            }
            else -> error(404, "no route for $m /sdk/v2/${p.joinToString("/")}")
        }
    }

    private fun stream(id: String?, block: (Stream) -> MockResponse): MockResponse {
        val s = id?.toIntOrNull()?.let { store.streams[it] }
        return if (s == null || !store.canSee(userId, s)) error(404, "no stream $id") else block(s)
    }

    /** PUT profile / dependents: a JSON body sets the editable fields; a multipart body with a file sets the photo. */
    private fun update(target: User, call: Routes.Call): MockResponse? {
        call.files.values.firstOrNull()?.let { photo ->
            target.fields["profile_image_url"] = "${store.base}/uploads/${save(photo)}"
            return null
        }
        val body = call.fields.values.singleOrNull().asMap() ?: call.fields
        val errors = LinkedHashMap<String, List<String>>()
        for ((key, value) in body) {
            if (key !in EDITABLE) continue
            when {
                key == "zipcode" && value != null && !Regex("\\d{5}").matches(value.toString()) -> errors[key] = listOf("must be 5 digits")
                key == "phone" && value != null && value.toString().filter { it.isDigit() }.length !in listOf(0, 10) ->
                    errors[key] = listOf("must have 10 digits")
                key == "dob" && value != null -> {
                    val date = AppRoutes.parseDate(value.toString())
                    if (date == null || !date.isBefore(org.joda.time.LocalDate.now())) errors[key] = listOf("is not a valid date")
                }
                key == "email" && value != null && !AppRoutes.isEmail(value.toString()) -> errors[key] = listOf("is invalid")
            }
        }
        if (errors.isNotEmpty()) return invalid(errors)
        for ((key, value) in body) if (key in EDITABLE) {
            if (key == "email") target.email = value as String? else if (key == "location_of_service_state") target.fields["current_location"] = value else
                target.fields[key] = if (key == "dob") AppRoutes.parseDate(value.toString()).toString() else value
        }
        return null
    }

    private fun save(upload: Upload): String {
        val name = Routes.newToken("up") + if (upload.contentType.contains("png")) ".png" else ".jpg"
        store.uploads[name] = upload
        return name
    }

    private fun deleteAccount(): MockResponse {
        store.family(userId).forEach { it.deleted = true }
        store.devices.remove(userId)
        backend.hub.disconnect(userId, 4001, "account deleted")
        return json(200, emptyMap<String, Any?>())
    }

    private fun device(token: String, method: String): MockResponse {
        val set = store.devices.getOrPut(userId) { LinkedHashSet() }
        when (method) {
            "PUT" -> set += token
            "DELETE" -> if (!set.remove(token)) return error(404, "no device $token")
            else -> return error(405, "method not allowed")
        }
        return json(200, mapOf("id" to token.hashCode().toString(), "token" to token, "platform" to "android", "user_id" to userId.toString()))
    }

    /** Newest first; `max_id` (inclusive) pages back; `links.next` is the id to pass as the next max_id, or null. */
    private fun history(s: Stream, query: Map<String, String?>): MockResponse {
        val maxRaw = query["max_id"]
        val maxId = if (maxRaw == null) Int.MAX_VALUE else maxRaw.toIntOrNull() ?: return error(400, "max_id must be a message id")
        val limit = (query["limit"]?.toIntOrNull() ?: 25).coerceIn(1, 100)
        val older = store.messages.values.filter { it.streamId == s.id && it.id <= maxId }.sortedByDescending { it.id }
        val page = older.take(limit)
        return json(200, mapOf("messages" to page.map { store.messageJson(it) },
            "links" to mapOf("next" to older.getOrNull(limit)?.id?.toString())))
    }

    private fun send(s: Stream, call: Routes.Call): MockResponse {
        val body = (call.fields["message[body]"] as? String) ?: (call.fields["body"] as? String) ?: ""
        val image = call.files["message[attachment]"] ?: call.files.values.firstOrNull()
        if (store.offHours(s)) return refused("${store.plans[s.planId]?.get("name")} is closed right now. Please come back during service hours.",
            mapOf("plan_id" to s.planId, "message" to "off hours"))
        if (s.needsVerification) return refused("Please verify your insurance before sending a message.")
        if (body.isBlank() && image == null) return refused("Message can't be blank")
        if (image != null && s.fields["image_uploads_enabled"] != true) return refused("Images can't be sent in this conversation.")
        val attachment = image?.let { attachmentJson(it) }
        val id = backend.addMessage(s.id, userId, body, attachment)
        return json(200, store.messageJson(store.messages.getValue(id)))
    }

    private fun attachmentJson(upload: Upload): Map<String, Any?> {
        val url = "${store.base}/uploads/${save(upload)}"
        val img = runCatching { ImageIO.read(ByteArrayInputStream(upload.bytes)) }.getOrNull()
        val size = mapOf("url" to url, "size" to upload.bytes.size, "type" to upload.contentType, "width" to img?.width, "height" to img?.height)
        return mapOf("url" to url, "size" to upload.bytes.size.toString(), "width" to img?.width, "height" to img?.height,
            "thumb" to size, "preview" to size, "large" to size)
    }

    /**
     * PATCH surveys: {"<question id>": {"value": v}} sets answers (the stream comes back with them);
     * {"is_skipped": true} closes the survey; {"is_completed_mobile": true} closes it once required ones are answered.
     */
    @Suppress("UNCHECKED_CAST")
    private fun survey(s: Stream, body: Map<String, Any?>): MockResponse {
        val survey = s.survey ?: return refused("There is no open survey in this conversation.")
        val fields = survey["fields"].asList().mapNotNull { it.asMap() as? MutableMap<String, Any?> }
        for ((key, answer) in body) {
            val field = fields.firstOrNull { it["id"].toString() == key } ?: continue
            field["value"] = if (answer is Map<*, *>) answer["value"] else answer
        }
        val finished = body["is_skipped"] == true || body["is_completed_mobile"] == true
        if (body["is_completed_mobile"] == true && fields.any { it["required"] == true && it["value"] == null })
            return refused("Please answer the required questions.")
        if (finished) {
            store.surveyAnswers[s.id] = fields.associate { it["id"].toString() to it["value"] } + ("skipped" to (body["is_skipped"] == true))
            s.survey = null
        }
        return json(200, store.streamJson(s))
    }

    /** GET an encounter; PUT {"exit_queue":true} leaves it (status "left", pushes `encounter:destroyed`). */
    private fun encounter(id: String?, method: String, body: Map<String, Any?>): MockResponse {
        val e = id?.toIntOrNull()?.let { store.encounters[it] }
        if (e == null || !backend.canRead(userId, e.streamId)) return error(404, "no encounter $id")
        if (method == "PUT") {
            if (body["exit_queue"] == false) return refused("Nothing to change.")
            if (e.status != "queued" && e.status != "assigned") return refused("This visit has already ended.")
            backend.endEncounter(e, "left", "cancel", "${user.fields["first_name"]} left the queue.", userId)
        } else if (method != "GET") return error(405, "method not allowed")
        return json(200, store.encounterJson(e))
    }

    /** POST dependents {first_name, last_name, dob, email, consent}: a minor under the seed's age limit, with consent. */
    private fun addDependent(f: Map<String, Any?>): MockResponse {
        val first = (f["first_name"] as? String)?.trim().orEmpty()
        val last = (f["last_name"] as? String)?.trim().orEmpty()
        val dob = (f["dob"] as? String)?.let { AppRoutes.parseDate(it) }
        val email = (f["email"] as? String)?.trim().orEmpty()
        fun reject(field: String, message: String) =
            json(422, mapOf("errors" to listOf(mapOf("base" to message, "field" to field)), "meta" to mapOf("message" to message)))
        return when {
            first.isEmpty() || last.isEmpty() -> reject("first_name", "Please enter the dependent's first and last name.")
            dob == null || !dob.isBefore(org.joda.time.LocalDate.now()) -> reject("dob", "Please enter a valid date of birth.")
            AppRoutes.age(dob) >= store.maxDependentAge ->
                reject("dob", "$first is ${AppRoutes.age(dob)}: only minors under ${store.maxDependentAge} can be added as dependents.")
            email.isNotEmpty() && !AppRoutes.isEmail(email) -> reject("email", "Please enter a valid e-mail address.")
            f["consent"] != true && f["consent"] != "true" -> reject("consent", "Consent is required to add a dependent.")
            store.family(userId).any { it.fields["first_name"] == first && it.fields["last_name"] == last && it.fields["dob"] == dob.toString() } ->
                reject("first_name", "$first $last is already in your family.")
            else -> {
                val id = store.newId()
                store.users[id] = User(id, email.ifEmpty { null }, null, userId, mutableMapOf("first_name" to first, "last_name" to last,
                    "display_first_name" to first, "dob" to dob.toString(), "gender" to "", "zipcode" to user.fields["zipcode"], "phone" to "",
                    "pronouns" to null, "gender_identity" to emptyList<String>(), "race_or_ethnicity" to emptyList<String>(),
                    "allergies" to "", "medications" to "", "history" to "", "pcp" to "", "current_location" to user.fields["current_location"],
                    "agree_to_marketing_push" to false))
                val streamId = store.newId()
                store.streams[streamId] = Stream(streamId, id, 1, mutableMapOf("name" to "Pediatrics",
                    "welcome_message" to "Welcome to Pediatrics.", "image_uploads_enabled" to true, "pre_encounter_alert" to null), null, false)
                json(200, store.profileJson(user))
            }
        }
    }

    /**
     * POST rte/benefit_check {subscriber_id}: for the family's stream waiting for verification; the answer comes over
     * the socket shortly after (a known subscriber id verifies, another one fails), as the real check runs apart.
     */
    private fun benefitCheck(f: Map<String, Any?>): MockResponse {
        val subscriberId = (f["subscriber_id"] as? String)?.trim().orEmpty()
        if (subscriberId.isEmpty()) return invalid(mapOf("subscriber_id" to listOf("can't be blank")))
        val s = store.streams.values.firstOrNull { it.needsVerification && store.canSee(userId, it) }
            ?: return refused("No coverage check is waiting.")
        val ok = subscriberId in store.subscriberIds
        Thread {
            Thread.sleep(200)
            backend.answerBenefitCheck(s.id, ok, "We could not verify subscriber ID $subscriberId.")
        }.apply { isDaemon = true }.start()
        return json(200, emptyMap<String, Any?>())
    }

    companion object {
        val EDITABLE = setOf("first_name", "last_name", "display_first_name", "pronouns", "gender_identity", "race_or_ethnicity",
            "allergies", "medications", "history", "pcp", "gender", "email", "dob", "zipcode", "phone", "agree_to_marketing_push",
            "current_location", "location_of_service_state")
    }
}
