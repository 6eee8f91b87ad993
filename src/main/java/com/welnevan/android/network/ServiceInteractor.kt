package com.welnevan.android.network

import com.welnevan.android.auth.model.pojo.oauth.SdkAccessToken
import com.welnevan.android.auth.model.pojo.oauth.SdkAccessTokenRequest
import com.welnevan.android.forgot.model.ForgotPasswordRequest
import com.welnevan.android.registration.model.CompleteRegistrationRequest
import com.welnevan.android.registration.model.Invitation
import com.welnevan.android.resend.model.ResendInvitationRequest
import com.welnevan.android.reset.model.ResetPasswordRequest
import com.welnevan.androidsdk.shared.data.ApiResult

interface ServiceInteractor {
    suspend fun requestAccessToken(request: SdkAccessTokenRequest): ApiResult<SdkAccessToken>

    suspend fun acceptInvitation(token: String): ApiResult<Invitation>

    suspend fun completeRegistration(request: CompleteRegistrationRequest): ApiResult<SdkAccessToken>

    suspend fun requestReset(request: ForgotPasswordRequest): ApiResult<Unit>

    suspend fun resetPassword(request: ResetPasswordRequest): ApiResult<Unit>

    suspend fun resend(request: ResendInvitationRequest): ApiResult<Unit>
}
