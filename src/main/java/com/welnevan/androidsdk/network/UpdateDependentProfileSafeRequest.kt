/*
 * Sends the same dependent profile update as updateDependentProfileRequest, but yields null rather
 * than throwing when no service is set.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import retrofit2.Response

suspend fun WelneVanCoroutineServiceInteractor.updateDependentProfileSafeRequest(
    id: String,
    updateUserProfile: UpdateUserProfile
): Response<Dependent>? {
    return service?.updateDependentUserProfile(id, updateUserProfile)
}
