// Stand-in of the backend that cannot be had here: the app's own REST under /app/v1/ (sign-in for an SDK access
// token, invitation and registration, forgot / reset password, resend invitation).
package com.welnevan.backend

import com.welnevan.backend.Routes.Companion.empty
import com.welnevan.backend.Routes.Companion.error
import com.welnevan.backend.Routes.Companion.invalid
import com.welnevan.backend.Routes.Companion.json
import okhttp3.mockwebserver.MockResponse
import org.joda.time.LocalDate
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat

internal class AppRoutes(private val backend: Backend) {
    private val store = backend.store

    fun handle(call: Routes.Call): MockResponse = backend.sync {
        val p = call.path.drop(2)
        if (call.path.getOrNull(1) != "v1") return@sync error(404, "unknown API version")
        when {
            call.method == "POST" && p == listOf("sdk_access_token") -> signIn(call.fields)
            call.method == "POST" && p == listOf("invitations", "resend") -> resend(call.fields)
            call.method == "GET" && p.size == 2 && p[0] == "invitations" -> invitation(p[1])
            call.method == "POST" && p == listOf("registrations") -> register(call.fields)
            call.method == "POST" && p == listOf("passwords") -> forgot(call.fields)
            call.method == "PUT" && p == listOf("passwords") -> reset(call.fields)
            else -> error(404, "no route for ${call.method} /${call.path.joinToString("/")}")
        }
    }

    private fun signIn(f: Map<String, Any?>): MockResponse {
        val email = (f["email"] as? String)?.trim() ?: ""
        val user = store.users.values.firstOrNull { !it.deleted && it.email.equals(email, ignoreCase = true) }
        if (user == null || user.password == null || user.password != f["password"]) return error(401, "Invalid email or password.")
        return tokenFor(user.id)
    }

    private fun tokenFor(userId: Int) =
        json(200, mapOf("access_token" to backend.accessToken(userId), "expires_in" to Backend.ACCESS_TOKEN_LIFETIME))

    private fun pending(token: String?) = store.invitations.firstOrNull { it["token"] == token && it["used"] != true }

    private fun invitation(token: String): MockResponse {
        val inv = pending(token) ?: return error(406, "This invitation is invalid or has already been used.")
        return json(200, mapOf("first_name" to inv["first_name"], "last_name" to inv["last_name"], "zipcode" to inv["zipcode"],
            "gender" to inv["gender"], "dob" to inv["dob"], "tos" to store.terms["terms_of_service"],
            "password_policy" to store.passwordPolicy, "terms_and_agreements" to store.terms))
    }

    private fun register(f: Map<String, Any?>): MockResponse {
        val inv = pending(f["invitation_token"] as? String)
            ?: return error(406, "This invitation is invalid or has already been used.")
        val errors = LinkedHashMap<String, MutableList<String>>()
        fun add(field: String, message: String) = errors.getOrPut(field) { ArrayList() }.add(message)
        for (field in listOf("first_name", "last_name", "zipcode", "gender", "dob")) {
            if ((f[field] as? String).isNullOrBlank()) add(field, "can't be blank")
        }
        val zip = f["zipcode"] as? String
        if (!zip.isNullOrBlank() && !Regex("\\d{5}").matches(zip)) add("zipcode", "must be 5 digits")
        val dob = (f["dob"] as? String)?.let { parseDate(it) }
        if (!(f["dob"] as? String).isNullOrBlank() && (dob == null || !dob.isBefore(LocalDate.now()))) add("dob", "is not a valid date")
        passwordErrors(f).forEach { (k, v) -> v.forEach { add(k, it) } }
        if (f["terms_accepted"] != true && f["terms_accepted"] != "true") add("terms_accepted", "must be accepted")
        if (errors.isNotEmpty()) return invalid(errors)
        val id = store.newId()
        val fields = mutableMapOf<String, Any?>("first_name" to f["first_name"], "last_name" to f["last_name"],
            "display_first_name" to f["first_name"], "dob" to dob.toString(), "gender" to f["gender"], "zipcode" to zip,
            "phone" to "", "pronouns" to null, "gender_identity" to emptyList<String>(), "race_or_ethnicity" to emptyList<String>(),
            "allergies" to "", "medications" to "", "history" to "", "pcp" to "", "current_location" to null,
            "agree_to_marketing_push" to false)
        store.users[id] = User(id, inv["email"] as String, f["password"] as String, null, fields)
        val streamId = store.newId()
        store.streams[streamId] = Stream(streamId, id, 1, mutableMapOf("name" to "Primary care",
            "welcome_message" to "Welcome to Primary Care.", "image_uploads_enabled" to true, "pre_encounter_alert" to null), null, false)
        inv["used"] = true
        return tokenFor(id)
    }

    /** Errors of password / password_confirmation by the seed's policy (8+ characters, upper, lower, digit). */
    private fun passwordErrors(f: Map<String, Any?>): Map<String, List<String>> {
        val password = f["password"] as? String ?: ""
        val errors = LinkedHashMap<String, List<String>>()
        val problems = ArrayList<String>()
        if (password.length < 8) problems += "is too short (minimum is 8 characters)"
        if (!password.any { it.isUpperCase() } || !password.any { it.isLowerCase() } || !password.any { it.isDigit() })
            problems += "must include an upper-case letter, a lower-case letter and a digit"
        if (problems.isNotEmpty()) errors["password"] = problems
        if (f["password_confirmation"] != password) errors["password_confirmation"] = listOf("doesn't match Password")
        return errors
    }

    private fun forgot(f: Map<String, Any?>): MockResponse {
        val email = (f["email"] as? String)?.trim() ?: ""
        if (!isEmail(email)) return invalid(mapOf("email" to listOf("is invalid")))
        val user = store.users.values.firstOrNull { !it.deleted && it.email.equals(email, ignoreCase = true) }
        if (user != null) store.resetTokens[Routes.newToken("RESET")] = user.id
        return empty()
    }

    private fun reset(f: Map<String, Any?>): MockResponse {
        val token = f["reset_password_token"] as? String
        val userId = store.resetTokens[token] ?: return invalid(mapOf("reset_password_token" to listOf("is invalid")))
        val errors = passwordErrors(f)
        if (errors.isNotEmpty()) return invalid(errors)
        store.users[userId]?.password = f["password"] as String
        store.resetTokens.remove(token)
        return empty()
    }

    private fun resend(f: Map<String, Any?>): MockResponse {
        val email = (f["email"] as? String)?.trim() ?: ""
        if (!isEmail(email)) return invalid(mapOf("email" to listOf("is invalid")))
        val inv = store.invitations.firstOrNull { it["used"] != true && (it["email"] as String).equals(email, ignoreCase = true) }
            ?: return invalid(mapOf("email" to listOf("has no pending invitation")))
        inv["resent"] = ((inv["resent"] as? Int) ?: 0) + 1
        return empty()
    }

    companion object {
        fun isEmail(text: String) = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(text)

        /** Dates as the app sends them: MM/dd/yyyy or yyyy-MM-dd. */
        fun parseDate(text: String): LocalDate? = listOf("MM/dd/yyyy", "yyyy-MM-dd").firstNotNullOfOrNull {
            runCatching { LocalDate.parse(text.trim(), DateTimeFormat.forPattern(it)) }.getOrNull()
        }

        fun age(dob: LocalDate): Int = Years.yearsBetween(dob, LocalDate.now()).years
    }
}
