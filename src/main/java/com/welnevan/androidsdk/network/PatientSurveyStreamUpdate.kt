/*
 * Sends a stream's survey payload through updateSurvey, requiring a set service, since a null
 * service throws NullPointerException at the !! before any request.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.Stream
import retrofit2.Response

internal suspend fun WelneVanCoroutineServiceInteractor.PatientSurveyStreamUpdate(payload: Map<String, Any?>, streamId: String): Response<Stream> {
    return service!!.updateSurvey(payload, streamId)
}
