/*
 * Adds a user agent, a JSON Accept header, a form-encoded Content-Type and a bearer token to each
 * request passing through the chain. The token and agent are read from the session per request, so
 * a renewed token applies to the next call.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.session.SdkSession
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

@Instrumented
class AuthHeaderInterceptor(private val session: SdkSession) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val original = chain.request()

        // Customize the request
        val request = OkHttp3Instrumentation.build(original.newBuilder()
                .addHeader("User-Agent", session.getUserAgent())
                .addHeader("Accept", "application/json; charset=utf-8")
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                .addHeader("Authorization", "Bearer ${session.getAuthToken()}"))

        // addHeader appends beside any existing values, and the original request is left
        // unchanged.
        return chain.proceed(request)
    }
}
