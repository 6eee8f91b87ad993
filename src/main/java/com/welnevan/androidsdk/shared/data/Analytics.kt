/*
 * Builds the analytics events this SDK records: the public constants supply event names, page
 * names, click types and activity types, and the private constants are the metadata keys.
 * createAnalyticsEvent gathers whichever optional fields are given into a metadata map and wraps
 * it with the event name in an AnalyticsEvent. getPatientType supplies the patient_type value by
 * checking whose stream the session is showing.
 */
package com.welnevan.androidsdk.shared.data

import com.welnevan.androidsdk.coroutines.isOtherUsersStream
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession

internal object Analytics {
    const val CLICK_TYPE_ADD_MINOR_DEPENDENT_MODAL_TRIGGER = "add_minor_dependent_modal_trigger"
    const val CLICK_TYPE_ADD_MINOR_DEPENDENT_SUBMIT = "add_minor_dependent_submit"
    const val CLICK_TYPE_SETTINGS_CHANGE_DISPLAY_NAME = "settings_change_display_name"
    const val CLICK_TYPE_SETTINGS_CHANGE_PRONOUNS = "settings_change_pronouns"
    const val CLICK_TYPE_SETTINGS_CHANGE_GENDER_IDENTITY = "settings_change_gender_identity"
    const val CLICK_TYPE_SETTINGS_CHANGE_RACE_OR_ETHNICITY = "settings_change_race_or_ethnicity"
    const val CLICK_TYPE_SUBMIT_LOCATION = "submit_location"
    const val CLICK_TYPE_VERIFY_INSURANCE = "verify_insurance"

    const val PAGE_NAME_CONFIRM_LOCATION = "confirm_location"
    const val PAGE_NAME_PATIENT_SETTINGS = "patient_settings"
    const val ACTIVITY_TYPE_VERIFY_INSURANCE = "verify_insurance"

    /**
     * These metadata keys are private, so callers can set metadata only through the matching
     * createAnalyticsEvent parameters.
     */
    private const val PAGE_NAME = "page_name"
    private const val CLICK_TYPE = "click_type"
    private const val PATIENT_TYPE = "patient_type"
    private const val PLAN_ID = "plan_id"
    private const val STREAM_ID = "stream_id"
    private const val ACTIVITY_TYPE = "activity_type"

    const val EVENT_ONBOARDING_PAGE_LOAD = "product_patient_onboarding_page"
    const val EVENT_ONBOARDING_LOCATION_SUBMIT = "product_patient_onboarding_next_screen_click"
    const val EVENT_DEPENDENT_LINKING = "product_patient_dependent_linking"
    const val EVENT_INSTREAM_CLICK = "product_patient_instream_click"
    const val EVENT_UPDATING_SETTINGS_CLICK = "product_patient_settings_click"
    const val EVENT_MODAL_EXIT_ACTION = "exit_action"

    fun createAnalyticsEvent(
        eventName: String,
        pageName: String? = null,
        clickType: String? = null,
        patientType: String? = null,
        planId: Int? = null,
        streamId: String? = null,
        activityType: String? = null
    ): AnalyticsEvent {
        // Null arguments are left out instead of stored, so the map never holds null values. For
        // example, passing only eventName and pageName gives a map with the single entry
        // page_name. The planId stays an Int, which is why the values are typed Any.
        val metaData = mutableMapOf<String, Any>()
        if (pageName != null) metaData[PAGE_NAME] = pageName
        if (clickType != null) metaData[CLICK_TYPE] = clickType
        if (patientType != null) metaData[PATIENT_TYPE] = patientType
        if (planId != null) metaData[PLAN_ID] = planId
        if (streamId != null) metaData[STREAM_ID] = streamId
        if (activityType != null) metaData[ACTIVITY_TYPE] = activityType

        return AnalyticsEvent(eventName, metaData)
    }

    /**
     * The session defaults to SdkSession. The result is "dependent" only when the session and its
     * stream are both non-null and isOtherUsersStream returns true. A null session or a null
     * stream gives "patient".
     */
    fun getPatientType(session: CirrusSession? = SdkSession): String {
        return if (session?.stream?.isOtherUsersStream() == true) {
            "dependent"
        } else {
            "patient"
        }
    }
}
