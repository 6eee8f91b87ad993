/*
 * Runs the patient profile request inside retryIO, which turns its Retrofit Response into an
 * ApiResult of UserProfile.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.coroutines.retryIO
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.shared.data.UserProfile

suspend fun WelneVanCoroutineServiceInteractor.updatePatientProfileResult(updateUserProfile: UpdateUserProfile): ApiResult<UserProfile> {
    return retryIO { updatePatientProfileRequest(updateUserProfile) }
}
