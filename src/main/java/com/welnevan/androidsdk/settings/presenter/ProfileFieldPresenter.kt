package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.LifecycleObserver
import com.welnevan.androidsdk.shared.data.UserProfile
import kotlinx.coroutines.CoroutineScope

internal interface ProfileFieldPresenter : LifecycleObserver, CoroutineScope {

    /**
     * Get a single value for a profile field.
     */
    fun getFieldValue(field: UserProfile.Field): String

    /**
     * Get all values for a profile field.
     */
    fun getFieldValues(field: UserProfile.Field): List<String>

}
