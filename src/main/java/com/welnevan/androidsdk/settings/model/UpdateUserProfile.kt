package com.welnevan.androidsdk.settings.model

import com.squareup.moshi.Json

/** Body of PUT profile / PUT dependents/{id}: only the non-null values are sent and changed. */
class UpdateUserProfile(
    @Json(name = "display_first_name") val displayFirstName: String? = null,
    val pronouns: String? = null,
    @Json(name = "gender_identity") val genderIdentity: List<String>? = null,
    @Json(name = "race_or_ethnicity") val raceOrEthnicity: List<String>? = null,
    val allergies: String? = null,
    val medications: String? = null,
    val history: String? = null,
    val pcp: String? = null,
    val gender: String? = null,
    val email: String? = null,
    val dob: String? = null,
    val zipcode: String? = null,
    val phone: String? = null,
    @Json(name = "agree_to_marketing_push") val agreeToMarketingPush: Boolean? = null,
    @Json(name = "location_of_service_state") val locationOfServiceState: String? = null
)
