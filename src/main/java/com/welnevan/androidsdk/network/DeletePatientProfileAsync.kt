/*
 * Wraps a strict profile deletion in safeApiCall, which yields an ApiResult<EmptyResponse>; each
 * invocation builds a fresh DeletePatientProfileStrictCall from the interactor.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.coroutines.safeApiCall
import com.welnevan.androidsdk.data.EmptyResponse
import com.welnevan.androidsdk.shared.data.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class DeletePatientProfileAsync(
    private val interactor: WelneVanCoroutineServiceInteractor,
) {
    suspend operator fun invoke(scope: CoroutineScope): ApiResult<EmptyResponse> =
        safeApiCall { DeletePatientProfileStrictCall(interactor).invoke() }
}
