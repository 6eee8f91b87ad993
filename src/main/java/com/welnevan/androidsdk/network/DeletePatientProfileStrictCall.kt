/*
 * Requests deleteProfile from the current service; a null from getService() throws
 * NullPointerException before any request.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.EmptyResponse
import retrofit2.Response

internal class DeletePatientProfileStrictCall(
    private val interactor: WelneVanCoroutineServiceInteractor,
) {
    suspend fun invoke(): Response<EmptyResponse> = interactor.getService()!!.deleteProfile()
}
