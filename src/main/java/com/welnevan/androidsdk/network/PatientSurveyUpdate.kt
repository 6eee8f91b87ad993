/*
 * Saves a patient survey for a stream and wraps the outcome in an ApiResult. A missing service
 * gives an Error result without any request. An SSLPeerUnverifiedException reroutes through
 * callRetryIO and the null-tolerant PatientSurveyStreamRetry.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.shared.data.ApiResult
import javax.net.ssl.SSLPeerUnverifiedException

internal suspend fun WelneVanCoroutineServiceInteractor.PatientSurveyUpdate(payload: Map<*, *>?, streamId: String): ApiResult<Stream> {
    return try {
        // A null payload becomes an empty map; key and value types go unchecked here because
        // generics are erased.
        val postData: Map<String, Any?> = payload as? Map<String, Any?> ?: emptyMap()

        if (service == null) {
            ApiResult.Error(Throwable("WelneVanService is null."))
        } else {
            // The result type forces retryIO to turn the Response into an ApiResult<Stream>.
            ViewUtils.retryIO {
                PatientSurveyStreamUpdate(postData, streamId)
            }
        }
    } catch (ex: SSLPeerUnverifiedException) {
        // An unverified peer sends the request again through the interactor's own retry path
        val postData: Map<String, Any?> = payload as? Map<String, Any?> ?: emptyMap()
        callRetryIO {
            PatientSurveyStreamRetry(postData, streamId)
        }
    } catch (ex: ClassCastException) {
        val error = Throwable("Unable to cast patient survey payload to 'Map<String, Any?>' type")
        ApiResult.Error(error)
    }
}
