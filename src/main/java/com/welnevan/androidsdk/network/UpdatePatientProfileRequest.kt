/*
 * Sends the patient's own profile update; unlike the dependent variant, it takes no id.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.shared.data.UserProfile
import retrofit2.Response

suspend fun WelneVanCoroutineServiceInteractor.updatePatientProfileRequest(updateUserProfile: UpdateUserProfile): Response<UserProfile> {
    // Throws NullPointerException when service is null.
    return service!!.updatePatientUserProfile(updateUserProfile)
}
