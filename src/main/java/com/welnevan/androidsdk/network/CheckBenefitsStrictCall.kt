/*
 * Sends the held BenefitsCheck through checkBenefits; unlike the nullable variant, a null from
 * getService() makes invoke throw NullPointerException.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.BenefitsCheck
import com.welnevan.androidsdk.data.BenefitsCheckResponse
import retrofit2.Response

internal class CheckBenefitsStrictCall(
    private val interactor: WelneVanCoroutineServiceInteractor,
    private val check: BenefitsCheck,
) {
    suspend fun invoke(): Response<BenefitsCheckResponse> =
        interactor.getService()!!.checkBenefits(check)
}
