/*
 * The terms block of an invitation, read from snake_case keys. Every field is nullable with a null
 * default, so a missing key leaves it unset.
 */
package com.welnevan.android.registration.model

import com.squareup.moshi.Json

/**
 * RegistrationActivity joins the seven text fields into the terms text, and
 * termsAndAgreementsEnabled is not part of it.
 */
data class TermsAndAgreements(
    @Json(name = "terms_and_agreements_enabled") val termsAndAgreementsEnabled: Boolean? = null,
    @Json(name = "program_name") val programName: String? = null,
    @Json(name = "customer_name") val customerName: String? = null,
    @Json(name = "patient_financial_responsibility") val patientFinancialResponsibility: String? = null,
    @Json(name = "informed_consent") val informedConsent: String? = null,
    @Json(name = "notice_of_privacy_practices") val noticeOfPrivacyPractices: String? = null,
    @Json(name = "terms_of_service") val termsOfService: String? = null,
    @Json(name = "privacy_policy") val privacyPolicy: String? = null
)
