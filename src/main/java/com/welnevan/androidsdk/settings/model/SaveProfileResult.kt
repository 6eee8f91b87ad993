package com.welnevan.androidsdk.settings.model

import com.welnevan.androidsdk.shared.data.UserProfile

/** Progress and outcome of a profile save. */
sealed class SaveProfileResult {
    class InProgress : SaveProfileResult()
    object Success : SaveProfileResult()
    data class Failure(val message: String?) : SaveProfileResult()
}

/** One value edited in a profile field dialog. */
data class SaveProfileEvent(
    val field: UserProfile.Field,
    val newValue: String? = null,
    val newState: Boolean? = null,
    val newValueList: List<String>? = null
)
