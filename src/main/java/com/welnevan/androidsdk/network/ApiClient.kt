/*
 * Builds the SDK's REST service and WebSocket connections from the shared SdkSession.
 * createService wraps baseUrl in a Retrofit WelneVanService whose OkHttp client times out after 30
 * seconds, follows no redirects, allows only restricted TLS, pins certificates and runs the
 * logging interceptor and then the auth interceptor. createMoshi supplies the JSON adapters.
 * openWebSocket uses a separate client and takes its address, token and user agent from the
 * session. baseUrl must be set before createService, and service and webSocket keep the latest
 * results.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.coroutines.buildCertPinner
import com.welnevan.androidsdk.coroutines.createLoggingInterceptor
import com.welnevan.androidsdk.data.ActionButton
import com.welnevan.androidsdk.data.MessageMetaData
import com.welnevan.androidsdk.data.SurveyQuestion
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.model.JodaTypeAdapter
import com.welnevan.androidsdk.shared.model.NullToEmptyStringAdapter
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.EnumJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.joda.time.DateTime
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit
import timber.log.Timber

@Instrumented
object ApiClient {
    private val session:         CirrusSession = SdkSession
    /**
     * Holds the last service createService built; a failed build returns null and leaves the
     * previous value in place.
     */
    private var  service:        WelneVanService? = null
    private var  webSocket:      WebSocket? = null

         var baseUrl: String = ""
             get() {
                 // A blank base URL posts INVALID_JWT on every read yet still returns the blank
                 // value, so createService then builds from "/sdk/v2/" alone.
                 if (field.isBlank()) {
                     SdkSession.postEvent(CirrusEvents.INVALID_JWT);
                 }
                 return field
             }

    /**
     * The pinner argument wins; a pinner is built from the session and certPinCallback only when
     * it is null. Logging is added first, so it handles each request before AuthHeaderInterceptor
     * adds its headers.
     */
    private fun createHttpClient(pinner:CertificatePinner? = null, certPinCallback: CertPinCallback? = null):OkHttpClient {

        return OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false)
                .connectionSpecs(listOf(ConnectionSpec.RESTRICTED_TLS))
                .followSslRedirects(false)
                .certificatePinner(pinner ?: buildCertPinner(
                        session     = session,
                        certCallback = certPinCallback))
                .addInterceptor(   createLoggingInterceptor())
                .addInterceptor(createAuthInterceptor())
                .retryOnConnectionFailure(true)
                .build()
    }

    fun createService(
            pinner:   CertificatePinner? = null,
            certPinCallback: CertPinCallback? = null): WelneVanService? {

        try {
            // Every call builds a new client and Retrofit instance. The base ends in a slash so
            // relative endpoint paths resolve beneath it: a base of X becomes X/sdk/v2/.
            val retrofit = Retrofit.Builder()
                    .client(createHttpClient(pinner, certPinCallback))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create(createMoshi()))
                    .baseUrl("${ApiClient.baseUrl}/sdk/v2/")
                    .build()

            service = retrofit.create(WelneVanService::class.java)
            return service
        }

        catch(e: Exception) {
            // Any builder failure, such as a base URL Retrofit cannot parse, is logged and turned
            // into a null result instead of propagating.
            Timber.e("There was an error creating the Retrofit instance: $e")
            return null
        }
    }

    private fun createAuthInterceptor(): Interceptor = AuthHeaderInterceptor(SdkSession)

    /**
     * A read timeout of 0 means none for the long-lived socket, and the 3 second ping lets OkHttp
     * detect a dead peer. Auth headers come from the request built in openWebSocket, not from an
     * interceptor.
     */
    private fun createWebSocketClient(pinner: CertificatePinner? = null) =
            OkHttpClient.Builder()
                    .readTimeout(      0, TimeUnit.SECONDS)
                    .certificatePinner(pinner?: buildCertPinner(
                            session         = session))
                    .addInterceptor(   createLoggingInterceptor())
                    .pingInterval(     3000, TimeUnit.MILLISECONDS)
                    .build()


    /**
     * Moshi consults adapters in the order added, so the null-to-empty string adapter comes first
     * and KotlinJsonAdapterFactory comes last as the fallback. Each enum adapter decodes an
     * unknown value as null instead of failing the parse.
     */
    fun createMoshi(): Moshi = Moshi.Builder()
            .add(NullToEmptyStringAdapter)
            .add(MessageMetaData.Action::class.java,
                    EnumJsonAdapter.create(MessageMetaData.Action::class.java)
                    .withUnknownFallback(null))
            .add(SurveyQuestion.Type::class.java,
                    EnumJsonAdapter.create(SurveyQuestion.Type::class.java)
                    .withUnknownFallback(null))
            .add(ActionButton.Action::class.java,
                    EnumJsonAdapter.create(ActionButton.Action::class.java)
                    .withUnknownFallback(null))
            .add(JodaTypeAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()


    fun openWebSocket(listener:WebSocketListener, pinner: CertificatePinner? = null): WebSocket? {
        // The URL base is the session's websocket root. When it is null, the stored socket is
        // cleared and no connection is attempted.
        val websocketRoot = session.websocketUrl ?: run {
            webSocket = null
            return null
        }
        // A root of R gives R/v2, which is sent as both the URL and the Origin header. OkHttp
        // connects asynchronously, so the returned socket is not yet open; the outcome reaches the
        // listener.
        val url     = "$websocketRoot/v2"
        webSocket = createWebSocketClient(pinner).newWebSocket(
                OkHttp3Instrumentation.build(Request.Builder()
                        .addHeader("Authorization", "Bearer ${session.getAuthToken()}")
                        .addHeader("X-Offline-Since", DateTime.now().minusMillis(5000).toString())
                        .addHeader("Origin", url)
                        .addHeader("User-Agent", session.getUserAgent())
                        .url(url))
                , listener)
        return webSocket
    }
}
