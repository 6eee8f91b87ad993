/*
 * Fetches the Hermes and the default certificate and signature from RecoveryCertApi. Each download
 * switches to the IO dispatcher and wraps the service call in safeApiCall, so callers get that
 * wrapper's result rather than the raw service response. The default service logs through an
 * HttpLoggingInterceptor.
 */
package com.welnevan.androidsdk.shared.certpinning

import com.welnevan.androidsdk.coroutines.createCertApi
import com.welnevan.androidsdk.coroutines.safeApiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Recovers the cert and signature from the service.
 */
class CertRecoveryServiceInteractorImpl(
        private val service: RecoveryCertApi = createCertApi(HttpLoggingInterceptor().apply {
            /**
             * BODY level logs full request and response bodies, including the downloaded
             * certificate and signature contents.
             */
            level = HttpLoggingInterceptor.Level.BODY
        })) :
        RecoveryCertRepository {

    // withContext moves the network call off the caller's thread, so these suspend functions can
    // be called from the main dispatcher.
    override suspend fun downloadHermesCertificate() = withContext(Dispatchers.IO) {
        safeApiCall { service.getHermesCertificate() }
    }

    override suspend fun downloadHermesSignature() = withContext(Dispatchers.IO) {
        safeApiCall { service.getHermesSignature() }
    }

    override suspend fun downloadCertificate() = withContext(Dispatchers.IO) {
        safeApiCall { service.getCertificate() }
    }

    override suspend fun downloadSignature() = withContext(Dispatchers.IO) {
        safeApiCall { service.getSignature() }
    }
}
