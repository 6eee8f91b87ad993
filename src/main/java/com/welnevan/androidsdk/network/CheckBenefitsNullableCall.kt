/*
 * Sends the held BenefitsCheck to the service's checkBenefits endpoint; when getService() returns
 * null, invoke sends no request and returns null.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.BenefitsCheck
import com.welnevan.androidsdk.data.BenefitsCheckResponse
import retrofit2.Response

internal class CheckBenefitsNullableCall(
    private val interactor: WelneVanCoroutineServiceInteractor,
    private val check: BenefitsCheck,
) {
    suspend fun invoke(): Response<BenefitsCheckResponse>? = interactor.getService()?.checkBenefits(check)
}
