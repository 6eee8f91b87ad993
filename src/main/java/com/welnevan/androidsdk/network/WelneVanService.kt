/*
 * Declares the Retrofit HTTP endpoints for the profile, devices, customer, streams and their
 * messages, encounters, dependents, benefit checks and analytics. Observable methods are cold, so
 * each subscription makes a new request. Suspend methods return a Retrofit Response, so callers
 * check the status and body themselves. Path placeholders are filled from @Path arguments, which
 * Retrofit URL-encodes.
 */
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
import io.reactivex.Observable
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

interface WelneVanService {
    /**
     * Emits the parsed UserProfile once per subscription.
     */
    @GET("profile")
    fun getProfile(): Observable<UserProfile>

    /**
     * The profile is serialized as the JSON body; a non-2xx reply comes back as a Response, not an
     * exception.
     */
    @PUT("profile")
    suspend fun updatePatientUserProfile(@Body profile: UpdateUserProfile): Response<UserProfile>

    /**
     * Uses the same path as updatePatientUserProfile, but sends the image as a multipart part
     * instead of a JSON body, with the mobile_platform and mobile_sdk_version form parts.
     */
    @Multipart
    @PUT("profile")
    suspend fun uploadPatientProfileImage(@Part image: MultipartBody.Part, @Part mobilePlatform: MultipartBody.Part, @Part mobileSDKVersion: MultipartBody.Part): Response<UserProfile>

    /**
     * The token fills a path segment, so Retrofit encodes any reserved characters in it.
     */
    @PUT("devices/android/{deviceToken}")
    fun registerDevice(@Path(value = "deviceToken") token: String): Observable<Device>

    /**
     * Same path as registerDevice, with DELETE; the reply is still parsed as a Device.
     */
    @DELETE("devices/android/{deviceToken}")
    fun unregisterDevice(@Path(value = "deviceToken") token: String): Observable<Device>

    @GET("customer")
    fun getCustomer(): Observable<Customer>

    /**
     * saveStreamResource and the message calls share this streams/{id} prefix.
     */
    @GET("streams/{activeStreamId}")
    fun getStream(@Path("activeStreamId") streamId: String): Observable<Stream>

    @PATCH("streams/{activeStreamId}/surveys")
    suspend fun saveStreamResource(@Body payload: @JvmSuppressWildcards Map<String, Any?>, @Path("activeStreamId") streamId: String): Response<Stream>

    @Multipart
    @POST("streams/{streamId}/messages")
    fun sendImageMessage(
        @Path("streamId") streamId: String,
        @Part image: MultipartBody.Part,
        @Part messageBody: MultipartBody.Part,
        @Part messageType: MultipartBody.Part
    ): Observable<Message>

    /**
     * Each map entry becomes a part named by its key.
     */
    @Multipart
    @POST("streams/{streamId}/messages")
    fun sendMessageWithParts(@Path("streamId") streamId: String, @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>): Observable<Message>

    /**
     * The ints map is sent as the body; the path argument comes second but still fills {streamId}.
     */
    @POST("streams/{streamId}/video_sessions")
    fun createVideoSession(
        @Body params: Map<String, Int>,
        @Path("streamId") streamId: String
    ): Observable<VideoSession>

    /**
     * Retrofit leaves out a query parameter whose value is null, so passing null for max_id or
     * limit omits it.
     */
    @GET("streams/{activeStreamId}/messages")
    fun getStreamMessages(
        @Path("activeStreamId") streamId: String,
        @Query(value = "max_id") maxMessageId: String?,
        @Query(value = "limit") limit: Int?
    ): Observable<StreamResponse>

    @GET("messages/{messageId}")
    fun getMessage(@Path("messageId") messageId: String): Observable<Message>

    /**
     * Response<Void> keeps the status code, since no body is parsed.
     */
    @DELETE("sessions")
    fun deleteSessions(): Observable<Response<Void>>

    @GET("encounters/{encounterId}")
    fun getEncounter(@Path(value = "encounterId") encounterId: String): Observable<Encounter>

    /**
     * When payload is omitted, a new ExitEncounterQueue is sent as the body.
     */
    @PUT("encounters/{encounterId}")
    fun exitEncounter(
        @Path(value = "encounterId") encounterId: String,
        @Body payload: ExitEncounterQueue = ExitEncounterQueue()
    ): Observable<Encounter>

    /**
     * Returns the updated UserProfile, not a Dependent.
     */
    @POST("dependents")
    suspend fun linkDependent(@Body request: DependentLinking): Response<UserProfile>

    /**
     * Uses the same path as updateDependentUserProfile, but sends the image as a multipart part,
     * with the mobile_platform and mobile_sdk_version form parts.
     */
    @Multipart
    @PUT("dependents/{dependentId}")
    suspend fun uploadDependentProfileImage(@Path("dependentId") id: String, @Part image: MultipartBody.Part, @Part mobilePlatform: MultipartBody.Part, @Part mobileSDKVersion: MultipartBody.Part): Response<Dependent>

    /**
     * JSON-body counterpart of uploadDependentProfileImage on the same path.
     */
    @PUT("dependents/{dependentId}")
    suspend fun updateDependentUserProfile(@Path("dependentId") id: String, @Body profile: UpdateUserProfile): Response<Dependent>

    /**
     * EmptyResponse gives the converter a type for the reply.
     */
    @DELETE("profile")
    suspend fun deletePatientProfileAsync(): Response<EmptyResponse>

    /**
     * The BenefitsCheck is sent as the body and the result parsed as BenefitsCheckResponse.
     */
    @POST("rte/benefit_check")
    suspend fun checkBenefits(@Body request: BenefitsCheck): Response<BenefitsCheckResponse>

    /**
     * Each AnalyticsEvent is posted on its own, one request per event.
     */
    @POST("analytics")
    suspend fun sendAnalyticsEvent(@Body request: AnalyticsEvent): Response<AnalyticsResponse>
}
