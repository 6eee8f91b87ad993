/*
 * Sends a stream's survey payload through the service's updateSurvey call, yielding null instead
 * of a response when the interactor has no service.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.Stream
import retrofit2.Response

internal suspend fun WelneVanCoroutineServiceInteractor.PatientSurveyStreamRetry(payload: Map<String, Any?>, streamId: String): Response<Stream>? {
    return service?.updateSurvey(payload, streamId)
}
