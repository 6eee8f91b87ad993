/*
 * Rebuilds each outgoing request with a User-Agent header from the session before passing it down
 * the OkHttp chain.
 */
package com.welnevan.androidsdk.shared.certpinning

import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import okhttp3.Interceptor
import okhttp3.Response

/**
 * [UserAgentInterceptor] adds User Agent to all the requests as header
 */
class UserAgentInterceptor(session: CirrusSession? = null) : Interceptor {

    /**
     * A null session falls back to SdkSession.
     */
    private var session: CirrusSession = session ?: SdkSession
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // addHeader appends rather than replaces, so any User-Agent header already on the request
        // is kept too.
        val requestBuilder = original.newBuilder()
            .addHeader("User-Agent", session.getUserAgent())

        return chain.proceed(requestBuilder.build())
    }
}
