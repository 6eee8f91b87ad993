/*
 * Runs the dependent profile request inside retryIO, which turns its Retrofit Response into an
 * ApiResult of Dependent.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.coroutines.retryIO
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.shared.data.ApiResult

suspend fun WelneVanCoroutineServiceInteractor.updateDependentProfileResult(
    id: String,
    updateUserProfile: UpdateUserProfile
): ApiResult<Dependent> {
    // A null service makes the wrapped request throw from within this block.
    return retryIO { updateDependentProfileRequest(id, updateUserProfile) }
}
