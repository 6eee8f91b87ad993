/*
 * Plain JSON models and enums for server responses and request bodies. The field-less classes
 * carry no data, and @Json names map the server's snake_case keys onto the Kotlin properties.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.Json

/**
 * It has no fields, so an instance holds nothing from the response body.
 */
class AnalyticsResponse

class BenefitsCheckResponse

class EmptyResponse

class Device

class ProgressNote(
    val title: String? = null,
    val body: String? = null
)

class Payor(
    val name: String,
    @Json(name = "subscriber_id_display_label") val subscriberIdDisplayLabel: String
)

class ErrorMeta(val message: String? = null)

/** 422 body of POST dependents. */
class MinorDependentAPIError(
    val errors: List<BaseError>? = emptyList(),
    val meta: ErrorMeta? = null
)

enum class SendMessageFailureReason {
    EMPTY,
    UNKNOWN,
    PLAN_OUT_OF_SERVICE_HOURS
}

class Doctor(
    val name: String? = null,
    val bio: String? = null
)

class Encounter(
    val id: String,
    val doctor: Doctor? = null
)

class VideoSession(
    @Json(name = "session_id") val sessionId: String? = null,
    val token: String? = null,
    @Json(name = "api_key") val apiKey: String? = null
)

/**
 * Each constant maps the lowercase string the server sends, so "off_hours" parses to OFF_HOURS; a
 * string not listed here does not map to any constant.
 */
enum class QueueStatus {
    @Json(name = "assigned") ASSIGNED,
    @Json(name = "unassigned") UNASSIGNED,
    @Json(name = "waiting") WAITING,
    @Json(name = "off_hours") OFF_HOURS,
    @Json(name = "subscriber_verify") SUBSCRIBER_VERIFY
}

class PatientQueueStatus(
    val headline: String? = null,
    val body: String? = null,
    val status: QueueStatus? = null
)

class PreEncounterAlert(
    val header: String = "",
    val body: String = ""
)

class PatientSurvey(
    val fields: List<SurveyQuestion>? = null,
    val footer: String? = null
)

/**
 * All properties are nullable with null defaults, so a question missing any key still parses.
 */
class SurveyQuestion(
    val id: Int? = null,
    val label: String? = null,
    val type: Type? = null,
    val options: List<String>? = null,
    val value: Any? = null,
    val required: Boolean? = null
) {
    /**
     * This enum is nested, so SurveyQuestion.Type is distinct from the message Type enum of this
     * package.
     */
    enum class Type {
        @Json(name = "binary") BINARY,
        @Json(name = "star_rating") STAR_RATING,
        @Json(name = "answer_select") ANSWER_SELECT,
        @Json(name = "user_input") USER_INPUT
    }

    /** One answer given on a question page, keyed by the question id in the submitted map. */
    data class Answer(val value: Any)
}

/** Body of POST dependents. */
class DependentLinking(
    @Json(name = "first_name") val firstName: String,
    @Json(name = "last_name") val lastName: String,
    val dob: String,
    val email: String,
    val consent: Boolean
)
