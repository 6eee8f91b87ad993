package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.shared.data.UserProfile
import retrofit2.Response

suspend fun WelneVanCoroutineServiceInteractor.updatePatientProfileSafeRequest(updateUserProfile: UpdateUserProfile): Response<UserProfile>? {
    // Yields null without calling updatePatientUserProfile when no service is set.
    return service?.updatePatientUserProfile(updateUserProfile)
}
