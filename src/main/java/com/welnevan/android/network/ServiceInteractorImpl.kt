/*
 * Turns each remote call into an ApiResult instead of letting it throw. Every override hands its
 * service call to the private call wrapper, which runs it in the caller's coroutine and wraps the
 * outcome. Requests for an access token go to sessionService, and every profile request goes to
 * profileService. create builds both services through ServiceFactory and gives them the same
 * optional CertPinCallback.
 */
package com.welnevan.android.network

import com.welnevan.android.auth.model.pojo.oauth.SdkAccessTokenRequest
import com.welnevan.android.forgot.model.ForgotPasswordRequest
import com.welnevan.android.registration.model.CompleteRegistrationRequest
import com.welnevan.android.resend.model.ResendInvitationRequest
import com.welnevan.android.reset.model.ResetPasswordRequest
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.ApiResult

/**
 * Each call answers Success with the body, or Error with what was thrown (an HttpException for
 * an error status).
 */
class ServiceInteractorImpl(
    private val profileService: ProfileService,
    private val sessionService: SessionService,
    sharedPrefs: CertPinCallback?
) : ServiceInteractor {

    /**
     * The wrapper catches Exception, not Throwable, so an Error such as OutOfMemoryError still
     * propagates to the caller.
     */
    private suspend fun <T : Any> call(block: suspend () -> T): ApiResult<T> =
        try {
            ApiResult.Success(block())
        } catch (e: Exception) {
            ApiResult.Error(e)
        }

    override suspend fun requestAccessToken(request: SdkAccessTokenRequest) = call { sessionService.requestAccessToken(request) }

    override suspend fun acceptInvitation(token: String) = call { profileService.acceptInvitation(token) }

    override suspend fun completeRegistration(request: CompleteRegistrationRequest) = call { profileService.completeRegistration(request) }

    override suspend fun requestReset(request: ForgotPasswordRequest) = call { profileService.requestReset(request) }

    override suspend fun resetPassword(request: ResetPasswordRequest) = call { profileService.resetPassword(request) }

    override suspend fun resend(request: ResendInvitationRequest) = call { profileService.resend(request) }

    companion object {
        /**
         * The profile service gets ServiceFactory's default configuration, while the session
         * service gets a fresh ApiConfig(). Both share the CertPinCallback, which defaults to
         * null.
         */
        fun create(sharedPrefs: CertPinCallback? = null) = ServiceInteractorImpl(
            ServiceFactory.createService(sharedPrefs = sharedPrefs),
            ServiceFactory.createService(apiConfig = ApiConfig(), sharedPrefs = sharedPrefs),
            sharedPrefs
        )
    }
}
