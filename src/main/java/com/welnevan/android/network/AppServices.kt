package com.welnevan.android.network

import com.welnevan.android.auth.model.pojo.oauth.SdkAccessToken
import com.welnevan.android.auth.model.pojo.oauth.SdkAccessTokenRequest
import com.welnevan.android.forgot.model.ForgotPasswordRequest
import com.welnevan.android.registration.model.CompleteRegistrationRequest
import com.welnevan.android.registration.model.Invitation
import com.welnevan.android.resend.model.ResendInvitationRequest
import com.welnevan.android.reset.model.ResetPasswordRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Sign-in: e-mail and password for an SDK access token. */
interface SessionService {
    @POST("app/v1/sdk_access_token")
    suspend fun requestAccessToken(@Body request: SdkAccessTokenRequest): SdkAccessToken
}

/** The account calls: invitation, registration, passwords. */
interface ProfileService {
    @GET("app/v1/invitations/{token}")
    suspend fun acceptInvitation(@Path("token") token: String): Invitation

    @POST("app/v1/registrations")
    suspend fun completeRegistration(@Body request: CompleteRegistrationRequest): SdkAccessToken

    @POST("app/v1/passwords")
    suspend fun requestReset(@Body request: ForgotPasswordRequest)

    @PUT("app/v1/passwords")
    suspend fun resetPassword(@Body request: ResetPasswordRequest)

    @POST("app/v1/invitations/resend")
    suspend fun resend(@Body request: ResendInvitationRequest)
}
