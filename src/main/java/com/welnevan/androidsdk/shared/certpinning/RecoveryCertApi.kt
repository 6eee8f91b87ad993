/*
 * Declares the Retrofit GET calls for the recovery certificate and its signature file, each with a
 * default path and a hermes/ path; @Streaming leaves each body unbuffered so it can be read as a
 * stream.
 */
package com.welnevan.androidsdk.shared.certpinning

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming

interface RecoveryCertApi {

    @Streaming
    @GET("mobile.der")
    suspend fun getCertificate(): Response<ResponseBody>

    @Streaming
    @GET("mobile.signature")
    suspend fun getSignature(): Response<ResponseBody>

    @Streaming
    @GET("hermes/mobile.der")
    suspend fun getHermesCertificate(): Response<ResponseBody>

    @Streaming
    @GET("hermes/mobile.signature")
    suspend fun getHermesSignature(): Response<ResponseBody>
}
