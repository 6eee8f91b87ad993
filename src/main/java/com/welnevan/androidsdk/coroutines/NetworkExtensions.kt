/*
 * Network helpers for the SDK: reading Retrofit error bodies, an HTTP logging interceptor, a
 * Retrofit service for the recovery-certificate endpoint, and OkHttp certificate pinners. Three
 * file-level flags, set through the setters below, shape the pinner. singlePin picks the base pin
 * set, and vaEndpoint picks which host pattern takes the session's pin. buildCertPinner layers
 * pins from several sources, and a host passes when any one pin under its pattern matches.
 */
package com.welnevan.androidsdk.coroutines

import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.certpinning.CertPinningHandler
import com.welnevan.androidsdk.shared.certpinning.RecoveryCertApi
import com.welnevan.androidsdk.shared.certpinning.UserAgentInterceptor
import timber.log.Timber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * Process-wide flags. Of this code, only buildCertPinner reads singlePin and vaEndpoint; multiPin
 * is only returned by isMultiPin.
 */
private var vaEndpoint: Boolean = false
private var multiPin: Boolean = true
private var singlePin: Boolean = false

fun <T: Any> Response<*>?.parseErrorBody(clazz: KClass<T>): T? {
    this ?: return null
    try {
        val adapter = ApiClient.createMoshi().adapter(clazz.java)
        if (this.errorBody() != null) {
            // An OkHttp response body can be read only once, so this call consumes the error body.
            // A missing body, or a parse failure (logged first), returns null.
            return adapter.fromJson(this.errorBody()!!.string())
        }
    } catch (e: Exception) {
        Timber.e(e, "Could not parse API error: %s", e.message)
    }
    return null
}

fun createLoggingInterceptor(): Interceptor {
    val loggingInterceptor = HttpLoggingInterceptor()
    // The level is fixed when the interceptor is built, so a later change to enableDebugLogging
    // does not reach existing interceptors.
    loggingInterceptor.level = if (WelneVan.enableDebugLogging) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    return loggingInterceptor
}

fun setVaEndpoint(isVa: Boolean) {
    vaEndpoint = isVa
}

fun isVaEndpoint(): Boolean = vaEndpoint

fun isMultiPin(): Boolean = multiPin

fun isSinglePin(): Boolean = singlePin

fun setMultiPin(multi: Boolean) {
    multiPin = multi
}

fun setSinglePin(single: Boolean) {
    singlePin = single
}

fun createCertApi(loggingInterceptor: HttpLoggingInterceptor): RecoveryCertApi {
    // This client has no certificate pinner and allows only RESTRICTED_TLS. The logging
    // interceptor is added first, so it runs before UserAgentInterceptor and does not log that
    // interceptor's changes.
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .connectionSpecs(listOf(ConnectionSpec.RESTRICTED_TLS))
        .addInterceptor(loggingInterceptor)
        .retryOnConnectionFailure(true)
        .addInterceptor(UserAgentInterceptor())
        .build()

    // validateEagerly checks every RecoveryCertApi method inside create, so a malformed
    // declaration fails here rather than on the first call.
    val retrofit = Retrofit.Builder()
        .baseUrl(WelneVan.recoveryCertUrl)
        .client(client)
        .validateEagerly(true)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    return retrofit.create(RecoveryCertApi::class.java)
}

suspend fun getRecoveryCertPinner(certCallback: CertPinCallback?): CertificatePinner? {
    return withContext(Dispatchers.IO) {
        // A null callback returns null. Otherwise, on the IO dispatcher, the callback becomes
        // CertPinningHandler's sharedPrefs and the handler's recovery pinner is returned.
        certCallback ?: return@withContext null
        val certHandler = CertPinningHandler(sharedPrefs = certCallback)
        return@withContext certHandler.getRecoveryCertificatePinner()
    }
}

/**
 * @param[pin] override sha
 */
fun buildCertPinner(pin: String? = null, session: CirrusSession? = null, certCallback: CertPinCallback? = null): CertificatePinner {
    val certPinnerBuilder = CertificatePinner.Builder()
    // OkHttp's single "*" matches exactly one host label, so "*.medchat.example" does not cover
    // hosts under va.medchat.example. Only pins added under "*.va.medchat.example" apply to those
    // hosts.
    if (singlePin) {
        certPinnerBuilder.add("*.medchat.example", "sha256/SBmWQMa5UvA33BEkqZcFb5M0w3JpThXogBpokcjfg74=")
    } else {
        certPinnerBuilder.add("*.medchat.example", "sha256/SBmWQMa5UvA33BEkqZcFb5M0w3JpThXogBpokczTeJ0=")
        certPinnerBuilder.add("*.medchat.example", "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=")
        certPinnerBuilder.add("*.va.medchat.example", "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=")
        certPinnerBuilder.add("*.medchat.example", "sha256/Y9mvm0exBk1JoQ57f9Vm28jKo5lFm/woKcVxrYxu80o=")
        certPinnerBuilder.add("*.va.medchat.example", "sha256/Y9mvm0exBk1JoQ57f9Vm28jKo5lFm/woKcVxrYxu80o=")
    }


    // If we are overriding with a SHA
    if (pin != null) {
        // Builder.add throws on a pin without a "sha256/" or "sha1/" prefix, so an override must
        // already be in that form.
        certPinnerBuilder.add("*.medchat.example", pin)
    }

    // Add the main endpoint SHA
    if (session != null) {
        val sessionPin = session.apiRootUrl
        // apiRootUrl is used as a pin only when it starts with "sha256/"; any other value is
        // ignored.
        if (sessionPin != null && sessionPin.startsWith("sha256/")) {
            if (isVaEndpoint()) {
                certPinnerBuilder.add("*.va.medchat.example", sessionPin)
            } else {
                certPinnerBuilder.add("*.medchat.example", sessionPin)
            }
        }
    }

    // Add the recovery cert SHA
    if (certCallback != null) {
        val recoveryPin = certCallback.getPin()
        // A null or empty recovery pin is only logged, and the pins already added stay.
        if (!recoveryPin.isNullOrEmpty()) {
            Timber.d("Adding recovery cert from shared prefs...")
            certPinnerBuilder.add("*.medchat.example", recoveryPin)
        } else {
            Timber.w("Recovery SHA is empty!")
        }
    }
    for (pins in certPinnerBuilder.pins) {
        Timber.d("pinned certs: $pins")
    }
    return certPinnerBuilder.build()
}

/** The SDK session's pinner with [pin] (a recovery-certificate pin, when not null) added. */
fun getCertPinner(pin: String?): CertificatePinner = buildCertPinner(pin, SdkSession, WelneVan.sharedPreferences)

/**
 * The receiver is the override pin. A null receiver adds no override, but the session and recovery
 * pins still apply.
 */
fun String?.certPinnerFor(): CertificatePinner = getCertPinner(this)
