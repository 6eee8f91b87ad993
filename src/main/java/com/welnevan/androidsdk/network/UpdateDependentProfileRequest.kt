/*
 * Sends a dependent's profile update, identified by id, through the service and returns the raw
 * Retrofit Response.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import retrofit2.Response

suspend fun WelneVanCoroutineServiceInteractor.updateDependentProfileRequest(
    id: String,
    updateUserProfile: UpdateUserProfile
): Response<Dependent> {
    // Throws NullPointerException when service is null.
    return service!!.updateDependentUserProfile(id, updateUserProfile)
}
