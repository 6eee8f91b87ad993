/*
 * Wraps each WelneVanService endpoint in a suspend call that runs on the IO dispatcher and returns
 * an ApiResult instead of a raw Retrofit response. Every call except saveSurvey follows the same
 * path: a set service field sends the request through execute, a null field yields an error
 * result, and an SSLPeerUnverifiedException thrown along the way hands the same request to
 * retryIO. retryIO replaces the shared service field with a client built from a recovery
 * certificate pinner, so the retry and all later calls on this object use that client. The profile
 * update, image upload and delete calls first report SaveProfileResult.InProgress to the session,
 * and the destroy hook clears both nullable fields.
 */
package com.welnevan.androidsdk.network

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.coroutines.execute
import com.welnevan.androidsdk.coroutines.getRecoveryCertPinner
import com.welnevan.androidsdk.data.AnalyticsResponse
import com.welnevan.androidsdk.data.BenefitsCheck
import com.welnevan.androidsdk.data.BenefitsCheckResponse
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.data.DependentLinking
import com.welnevan.androidsdk.data.EmptyResponse
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.eventstream.model.ImageBodyProvider
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.model.ProfileImageRequestParamsImpl
import com.welnevan.androidsdk.settings.model.SaveProfileResult
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.AnalyticsEvent
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.shared.data.UserProfile

import timber.log.Timber

import java.io.IOException

import javax.net.ssl.SSLPeerUnverifiedException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Response

/**
 * Handles communication with the WelneVan web service. Calls that fail certificate pinning are
 * retried once with the recovery certificates.
 */
class WelneVanCoroutineServiceInteractor(
    private val session: CirrusSession = SdkSession,
    internal var service: WelneVanService? = ApiClient.createService(),
    private val requestParams: ImageBodyProvider = ProfileImageRequestParamsImpl,
    private var sharedPrefs: CertPinCallback? = WelneVan.sharedPreferences
) : SuspendApi {

    /**
     * Provides another try on the main network call if certificate pinning fails. If the
     * recovery certificate is found, the service will be initialized with it.
     *
     */
    private suspend fun <T: Any> retryIO(call: suspend () -> Response<T>): ApiResult<T> {
        // The pinner is built from the stored preferences; when none comes back the retry is
        // abandoned with an IOException result and the service field keeps its old client.
        val certPinner = getRecoveryCertPinner(sharedPrefs)
            ?: return ApiResult.Error(IOException("Failed to retrieve recovery certificate."))
        // The shared field is overwritten rather than a local client being used, because the
        // lambdas passed in read service!! when invoked; this way they reach the recovery-pinned
        // instance, and every later call keeps using it too.
        service = ApiClient.createService(certPinner)

        Timber.d("Using recovery service...")

        // The call lambda ignores the let receiver and reads the field itself; a null field gives
        // an IOException-based error instead of a second attempt.
        return service?.let {
            execute{ call() }
        } ?: ApiResult.Error(IOException("WelneVanService is null. Failed to retry network request"))
    }

    /**
     * After ON_DESTROY both fields are null, so the guarded calls return "WelneVanService is
     * null." errors rather than making requests.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun destroy() {
        sharedPrefs = null
        service = null
    }

    suspend fun checkBenefits(benefitsCheck: BenefitsCheck): ApiResult<BenefitsCheckResponse> {
        return withContext(Dispatchers.IO) {
            // With a live service the request runs once through execute; if certificate pinning
            // fails with SSLPeerUnverifiedException, the same BenefitsCheck is sent once more
            // through retryIO, and that result is returned in place of the first.
            try {
                service?.let {
                    execute { it.checkBenefits(benefitsCheck) }
                } ?: ApiResult.Error(Throwable("WelneVanService is null."))
            } catch (e: SSLPeerUnverifiedException) {
                // service!! is read only after retryIO has replaced the field, so it refers to the
                // recovery client, not the one whose pinning failed.
                retryIO { service!!.checkBenefits(benefitsCheck) }
            }
        }
    }

    suspend fun sendAnalyticsEvent(event: AnalyticsEvent): ApiResult<AnalyticsResponse> {
        return withContext(Dispatchers.IO) {
            // Same guarded flow as checkBenefits, with the event resent unchanged on retry.
            try {
                service?.let {
                    execute { it.sendAnalyticsEvent(event) }
                } ?: ApiResult.Error(Throwable("WelneVanService is null."))
            } catch (e: SSLPeerUnverifiedException) {
                retryIO { service!!.sendAnalyticsEvent(event) }
            }
        }
    }

    /**
     * Inside this method the requestParams parameter shadows the ImageBodyProvider field of the
     * same name, so it always means the profile update body.
     */
    suspend fun updateDependentProfile(
        dependentId: String,
        requestParams: UpdateUserProfile
    ): ApiResult<Dependent> {
        return withContext(Dispatchers.IO) {
            try {
                // InProgress is reported only when a service exists; a null service returns the
                // error without notifying the session, and this method reports no later save
                // state.
                service?.let { service ->
                    session.onProfileSaved(SaveProfileResult.InProgress())
                    withContext(Dispatchers.IO) {
                        execute { service.updateDependentUserProfile(dependentId, requestParams) }
                    }
                } ?: ApiResult.Error(Throwable("WelneVanService is null."))
            } catch (e: SSLPeerUnverifiedException) {
                // The retry does not send InProgress a second time; the notice from the first
                // attempt stands.
                retryIO { service!!.updateDependentUserProfile(dependentId, requestParams) }
            }
        }
    }

    suspend fun updateDependentProfileImage(
        dependentId: String,
        imagePath: String
    ): ApiResult<Dependent> {
        return withContext(Dispatchers.IO) {
            try {
                service?.let {
                    session.onProfileSaved(
                        SaveProfileResult.InProgress()
                    )
                    execute {
                        // The multipart parts are built at request time from the constructor's
                        // ImageBodyProvider, using the file at imagePath.
                        val parts = requestParams.getImageRequestParts(imagePath)
                        it.uploadDependentProfileImage(
                            dependentId, parts.profileImage!!, parts.mobilePlatform, parts.mobileSDKVersion)
                    }
                } ?: ApiResult.Error(Throwable("WelneVanService is null."))
            } catch (e: SSLPeerUnverifiedException) {
                retryIO {
                    // The parts are rebuilt from imagePath because the first set was local to the
                    // failed block.
                    val parts = requestParams.getImageRequestParts(imagePath)
                    service!!.uploadDependentProfileImage(
                    dependentId, parts.profileImage!!, parts.mobilePlatform, parts.mobileSDKVersion)
                }
            }
        }
    }

    /**
     * Implements the SuspendApi member; unlike the profile calls it sends no InProgress
     * notification.
     */
    override suspend fun linkDependent(dependentRequest: DependentLinking): ApiResult<UserProfile> {
        return withContext(Dispatchers.IO) {
            try {
                service?.let {
                    execute { it.linkDependent(dependentRequest) }
                } ?: ApiResult.Error(Throwable("WelneVanService is null."))
            } catch (e: SSLPeerUnverifiedException) {
                retryIO { service!!.linkDependent(dependentRequest) }
            }
        }
    }

    suspend fun updatePatientProfile(requestParams: UpdateUserProfile): ApiResult<UserProfile> {
        return withContext(Dispatchers.IO) {
            try {
                // Same shape as updateDependentProfile, for the patient's own profile; the notice
                // goes out before the request is sent.
                service?.let { service ->
                    session.onProfileSaved(SaveProfileResult.InProgress())
                    withContext(Dispatchers.IO) {
                        execute { service.updatePatientUserProfile(requestParams) }
                    }
                } ?: ApiResult.Error(Throwable("WelneVanService is null."))
            } catch (e: SSLPeerUnverifiedException) {
                retryIO { service!!.updatePatientUserProfile(requestParams) }
            }
        }
    }

    suspend fun updatePatientProfileImage(imagePath: String): ApiResult<UserProfile> {
        return withContext(Dispatchers.IO) {
            try {
                // Mirrors updateDependentProfileImage without a dependent id; the parts are built
                // inside the request block on both the first try and the retry.
                service?.let { service ->
                    session.onProfileSaved(SaveProfileResult.InProgress())
                    execute {
                        val parts = requestParams.getImageRequestParts(imagePath)
                        service.uploadPatientProfileImage(
                            parts.profileImage!!, parts.mobilePlatform, parts.mobileSDKVersion)
                    }
                } ?: ApiResult.Error(Throwable("WelneVanService is null."))
            } catch (e: SSLPeerUnverifiedException) {
                retryIO {
                    val parts = requestParams.getImageRequestParts(imagePath)
                    service!!.uploadPatientProfileImage(
                        parts.profileImage!!, parts.mobilePlatform, parts.mobileSDKVersion)
                }
            }
        }
    }

    override suspend fun deletePatientProfile(): ApiResult<EmptyResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // Deleting the profile sends the same InProgress notice to the session as the
                // update calls.
                service?.let { service ->
                    session.onProfileSaved(SaveProfileResult.InProgress())
                    withContext(Dispatchers.IO) {
                        execute { service.deletePatientProfileAsync() }
                    }
                } ?: ApiResult.Error(Throwable("WelneVanService is null."))
            } catch (e: SSLPeerUnverifiedException) {
                retryIO { service!!.deletePatientProfileAsync() }
            }
        }
    }

    override suspend fun saveSurvey(json: Map<*, *>, streamId: String): ApiResult<Stream> {
        return withContext(Dispatchers.IO) {
            // Runs a single attempt with no SSLPeerUnverifiedException branch; after the response
            // arrives, its parsed body, if any, has localActionId set to streamId, and an empty
            // body is left untouched.
            execute {
                // The map is cast unchecked to the String-keyed type the service takes; because of
                // type erasure the cast itself does not check the keys.
                @Suppress("UNCHECKED_CAST")
                service!!.saveStreamResource(json as Map<String, Any?>, streamId).also { response ->
                    response.body()?.localActionId = streamId
                }
            }
        }
    }
}
