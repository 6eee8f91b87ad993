package com.welnevan.androidsdk.data

import com.squareup.moshi.Json

/** A conversation (chat stream) of a patient with the care team. */
class Stream(
    val id: String,
    val patient: Dependent? = null,
    @Json(name = "active_encounter") val activeEncounter: Encounter? = null,
    val plan: Plan? = null,
    @Json(name = "pre_encounter_alert") val preEncounterAlert: PreEncounterAlert? = null,
    @Json(name = "welcome_message") val welcomeMessage: String? = null,
    @Json(name = "patient_survey") val patientSurvey: PatientSurvey? = null,
    @Json(name = "is_active") val isActive: Boolean = true,
    @Json(name = "patient_queue_status") val patientQueueStatus: PatientQueueStatus? = null,
    @Json(name = "queue_length") val queueLength: Int? = null,
    @Json(name = "needs_subscriber_verification") val needsSubscriberVerification: Boolean = false,
    @Json(name = "plan_in_off_hours") val planInOffHours: Boolean = false,
    @Json(name = "image_uploads_enabled") val imageUploadsEnabled: Boolean? = null
) {
    /** Id of the last local change saved through this stream (survey saves). */
    @Transient
    var localActionId: String? = null
}
