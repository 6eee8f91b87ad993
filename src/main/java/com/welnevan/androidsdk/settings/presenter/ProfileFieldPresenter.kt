package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.m
import com.welnevan.androidsdk.shared.data.UserProfile
import kotlinx.coroutines.j0

internal interface ProfileFieldPresenter : m, j0 {

    /**
     * Get a single value for a profile field.
     */
    fun getFieldValue(field: UserProfile.Field): String

    /**
     * Get all values for a profile field.
     */
    fun getFieldValues(field: UserProfile.Field): List<String>

}
