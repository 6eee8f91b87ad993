/*
 * Posts the held AnalyticsEvent through postAnalytics; when getService() returns null, the event
 * is not sent and invoke returns null.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.AnalyticsResponse
import com.welnevan.androidsdk.shared.data.AnalyticsEvent
import retrofit2.Response

internal class SendAnalyticsEventNullableCall(
    private val interactor: WelneVanCoroutineServiceInteractor,
    private val event: AnalyticsEvent,
) {
    suspend fun invoke(): Response<AnalyticsResponse>? = interactor.getService()?.postAnalytics(event)
}
