package com.welnevan.androidsdk.settings.model

import com.welnevan.androidsdk.shared.data.UserProfile

/**
 * One value saved from an edit dialog: text, a yes/no state or a list, depending on the field.
 */
data class SaveProfileEvent(
    val field: UserProfile.Field,
    val newValue: String? = null,
    val newState: Boolean? = null,
    val newValueList: List<String>? = null
)
