/*
 * Requests deleteProfile from the current service, or returns null without any request when
 * getService() yields null.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.EmptyResponse
import retrofit2.Response

internal class DeletePatientProfileNullableCall(
    private val interactor: WelneVanCoroutineServiceInteractor,
) {
    suspend fun invoke(): Response<EmptyResponse>? = interactor.getService()?.deleteProfile()
}
