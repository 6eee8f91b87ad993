package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.AnalyticsResponse
import com.welnevan.androidsdk.data.BenefitsCheck
import com.welnevan.androidsdk.data.BenefitsCheckResponse
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.data.DependentLinking
import com.welnevan.androidsdk.data.Device
import com.welnevan.androidsdk.data.EmptyResponse
import com.welnevan.androidsdk.data.Encounter
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.data.VideoSession
import com.welnevan.androidsdk.eventstream.model.ExitEncounterQueue
import com.welnevan.androidsdk.eventstream.model.StreamResponse
import com.welnevan.androidsdk.settings.model.Customer
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.shared.data.AnalyticsEvent
import com.welnevan.androidsdk.shared.data.UserProfile
import e.a.l
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit service. Each path is resolved against the client's base URL.
 */
internal interface WelneVanService {
    @GET("profile")
    fun getProfile(): l<UserProfile>

    @PUT("profile")
    suspend fun updateProfile(@Body profile: UpdateUserProfile): Response<UserProfile>

    /**
     * Uses the same path as updateProfile, but sends the image as a multipart part instead of a
     * JSON body.
     */
    @Multipart
    @PUT("profile")
    suspend fun updateProfileImage(@Part image: MultipartBody.Part): Response<UserProfile>

    @PUT("devices/android/{deviceToken}")
    fun registerDevice(@Path(value = "deviceToken") token: String): l<Device>

    @DELETE("devices/android/{deviceToken}")
    fun unregisterDevice(@Path(value = "deviceToken") token: String): l<Device>

    @GET("customer")
    fun getCustomer(): l<Customer>

    @GET("streams/{activeStreamId}")
    fun getStream(@Path("activeStreamId") streamId: String): l<Stream>

    /**
     * The placeholder is named activeStreamId but is filled from streamId. The map is serialized
     * as the body as it stands.
     */
    @PATCH("streams/{activeStreamId}/surveys")
    suspend fun updateSurvey(@Body payload: Map<String, Any?>, @Path("activeStreamId") streamId: String): Response<Stream>

    @Multipart
    @POST("streams/{streamId}/messages")
    fun sendImageMessage(
        @Path("streamId") streamId: String,
        @Part image: MultipartBody.Part,
        @Part messageBody: MultipartBody.Part,
        @Part messageType: MultipartBody.Part
    ): l<Message>

    /**
     * Each map key becomes a part name. JvmSuppressWildcards keeps the value type as RequestBody,
     * so Retrofit does not see a wildcard.
     */
    @Multipart
    @POST("streams/{streamId}/messages")
    fun sendMessageWithParts(@Path("streamId") streamId: String, @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>): l<Message>

    @POST("streams/{streamId}/video_sessions")
    fun createVideoSession(
        @Body params: Map<String, Int>,
        @Path("streamId") streamId: String
    ): l<VideoSession>

    /**
     * Retrofit leaves null query values out of the URL, so both paging parameters are optional.
     */
    @GET("streams/{activeStreamId}/messages")
    fun getStreamMessages(
        @Path("activeStreamId") streamId: String,
        @Query(value = "max_id") maxMessageId: String?,
        @Query(value = "limit") limit: Int?
    ): l<StreamResponse>

    @GET("messages/{messageId}")
    fun getMessage(@Path("messageId") messageId: String): l<Message>

    @DELETE("sessions")
    fun deleteSessions(): l<Void>

    @GET("encounters/{encounterId}")
    fun getEncounter(@Path(value = "encounterId") encounterId: String): l<Encounter>

    /**
     * Callers can omit the body, in which case a default ExitEncounterQueue is sent.
     */
    @PUT("encounters/{encounterId}")
    fun exitEncounterQueue(
        @Path(value = "encounterId") encounterId: String,
        @Body payload: ExitEncounterQueue = ExitEncounterQueue()
    ): l<Encounter>

    @POST("dependents")
    suspend fun linkDependent(@Body request: DependentLinking): Response<UserProfile>

    /**
     * Uses the same path as updateDependent, but sends the image as a multipart part.
     */
    @Multipart
    @PUT("dependents/{dependentId}")
    suspend fun updateDependentImage(@Path("dependentId") id: String, @Part image: MultipartBody.Part): Response<Dependent>

    @PUT("dependents/{dependentId}")
    suspend fun updateDependent(@Path("dependentId") id: String, @Body profile: UpdateUserProfile): Response<Dependent>

    @DELETE("profile")
    suspend fun deleteProfile(): Response<EmptyResponse>

    @POST("rte/benefit_check")
    suspend fun checkBenefits(@Body request: BenefitsCheck): Response<BenefitsCheckResponse>

    @POST("analytics")
    suspend fun postAnalytics(@Body request: AnalyticsEvent): Response<AnalyticsResponse>
}
