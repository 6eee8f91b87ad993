package com.welnevan.androidsdk.settings.model

import com.squareup.moshi.Json

/** The customer (tenant) configuration (GET customer). */
class Customer(
    @Json(name = "is_patient_settings_visible") val isPatientSettingsVisible: Boolean? = null,
    @Json(name = "support_email") val supportEmail: String? = null,
    @Json(name = "patient_concern_hot_line") val patientConcernHotLine: String? = null,
    @Json(name = "delete_account_legal_text") val deleteAccountLegalText: String? = null,
    @Json(name = "terms_of_service_url") val termsOfServiceUrl: String? = null,
    @Json(name = "show_demographic_data") val showDemographicData: Boolean? = null,
    @Json(name = "is_dependent_linking_enabled") val isDependentLinkingEnabled: Boolean? = null
)
