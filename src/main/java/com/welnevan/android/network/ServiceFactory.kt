package com.welnevan.android.network

import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.registration.model.CompleteRegistrationRequest
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the app's Retrofit services; a pin from the callback pins the API host's certificate.
 */
object ServiceFactory {
    private val moshi = Moshi.Builder()
        .add(CompleteRegistrationRequest.JsonBody)
        .add(KotlinJsonAdapterFactory())
        .build()

    fun createService(sharedPrefs: CertPinCallback?): ProfileService =
        retrofit(ApiConfig(), sharedPrefs).create(ProfileService::class.java)

    fun createService(apiConfig: ApiConfig, sharedPrefs: CertPinCallback?): SessionService =
        retrofit(apiConfig, sharedPrefs).create(SessionService::class.java)

    private fun retrofit(apiConfig: ApiConfig, sharedPrefs: CertPinCallback?): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", AppSession.userAgent).build())
            }
        sharedPrefs?.getPin()?.let { pin ->
            client.certificatePinner(CertificatePinner.Builder().add(apiConfig.baseUrl.toHttpUrl().host, pin).build())
        }
        return Retrofit.Builder()
            .baseUrl(apiConfig.baseUrl)
            .client(client.build())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }
}
