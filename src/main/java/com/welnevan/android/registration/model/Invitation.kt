package com.welnevan.android.registration.model

import com.squareup.moshi.Json

/** An invitation as the server answers it: the owner's details, terms and password policy. */
data class Invitation(
    @Json(name = "first_name") val firstName: String? = null,
    @Json(name = "last_name") val lastName: String? = null,
    val zipcode: String? = null,
    val gender: String? = null,
    val dob: String? = null,
    val tos: String? = null,
    @Json(name = "password_policy") val passwordPolicy: String? = null,
    @Json(name = "terms_and_agreements") val termsAndAgreements: TermsAndAgreements? = null
)
