/*
 * Parses the body of a 422 answer into a map from field to messages and formats it for display.
 */
package com.welnevan.android.registration.model

import org.json.JSONObject

/**
 * The field errors of a 422 answer ({"errors":{"field":["message", ...]}}).
 */
class ValidationErrorMap(val errors: Map<String, List<String>>) {
    /** One line per field: "field: message, message". */
    fun describe(): String = errors.entries.joinToString("\n") { (field, messages) -> "$field: ${messages.joinToString(", ")}" }

    companion object {
        fun fromString(body: String): ValidationErrorMap {
            // A body that is not JSON, or that has no "errors" object, gives an empty map instead
            // of throwing, and describe() then returns "".
            val errors = runCatching { JSONObject(body).getJSONObject("errors") }.getOrNull()
                ?: return ValidationErrorMap(emptyMap())
            // A field may hold an array or a single value. For example, {"email":"taken"} becomes
            // email -> [taken], and {"email":["a","b"]} becomes email -> [a, b].
            return ValidationErrorMap(errors.keys().asSequence().associateWith { field ->
                errors.optJSONArray(field)?.let { list -> (0 until list.length()).map { list.getString(it) } }
                    ?: listOf(errors.getString(field))
            })
        }
    }
}
