package com.welnevan.androidsdk.shared.certpinning

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.coroutines.buildCertPinner
import com.welnevan.androidsdk.coroutines.isVaEndpoint
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.events.SessionEvents.SessionErrorState
import com.welnevan.androidsdk.session.events.SessionEvents.SessionRecoveryCertState
import com.welnevan.androidsdk.shared.data.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CertificatePinner
import timber.log.Timber
import java.security.cert.X509Certificate
import kotlin.coroutines.CoroutineContext

/**
 * Handler that verifies & downloads SSL recovery certificates. After a certificate has been downloaded
 * and verified, it can be used to create an ok https CertificatePinner for all network requests to trusted
 * hosts.
 */
class CertPinningHandler (
    private val serviceInteractor: RecoveryCertRepository = CertRecoveryServiceInteractorImpl(),
    private var sharedPrefs: CertPinCallback? = null,
    private val session: CirrusSession? = null) : CoroutineScope, LifecycleObserver {

    private val job: Job = SupervisorJob()

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope. IO
     * suits the blocking network and stream reads.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.IO

    /**
     * Download the signature file and use it to verify the downloaded back up certificate
     */
    private suspend fun verifyRecoveryCertificate(recoveryCert: X509Certificate, isHermes: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            Timber.d("Downloading cert signature file... isHermes: $isHermes")

            // The Hermes flag only picks which signature file is fetched. The public key it is
            // checked against is always the same.
            val signatureResponse = if (!isHermes) {
                serviceInteractor.downloadSignature()
            } else {
                serviceInteractor.downloadHermesSignature()
            }

            when (signatureResponse) {
                is ApiResult.Success -> {
                    Timber.d("Successfully downloaded recovery signature file")
                    // The signature must cover the certificate's DER bytes and verify against the
                    // embedded RSA key; any mismatch yields false.
                    verifySignature(loadPublicKey(), signatureResponse.data.byteStream(), recoveryCert)
                }
                is ApiResult.Error -> {
                    Timber.e(signatureResponse.throwable, "Error: could not download recovery signature file")
                    session?.addAlert(SessionErrorState)
                    false
                }
            }
        }

    /**
     * Download the latest recovery certificate (and validate it).
     */
    suspend fun downloadRecoveryCertificate(isHermes: Boolean): CertificatePinner? =
        withContext(Dispatchers.IO) {
            Timber.d("Downloading recovery cert, isHermes: $isHermes")

            val certificateResponse = if (!isHermes) {
                serviceInteractor.downloadCertificate()
            } else {
                serviceInteractor.downloadHermesCertificate()
            }

            // A failed download raises an error alert and ends with null, so no pinner is built.
            val cert = when (certificateResponse) {
                is ApiResult.Success -> {
                    Timber.d("Successfully downloaded recovery certificate")
                    parseCertificate(certificateResponse.data)
                }
                is ApiResult.Error -> {
                    Timber.e(certificateResponse.throwable, "Error: could not download recovery certificate")
                    session?.addAlert(SessionErrorState)
                    return@withContext null
                }
            }

            // parseCertificate returns null when the bytes are not a readable X.509 certificate.
            if (cert == null) {
                // parsing error...
                Timber.e("Error: could not parse recovery certificate")
                session?.addAlert(SessionErrorState)
                return@withContext null
            }

            // verify the recovery cert with the signature file
            if (verifyRecoveryCertificate(cert, isHermes)) {
                // Now that the cert has been verified, we can safely create a cert pinner from it
                Timber.d("Successfully verified recovery certificate... creating certificate pinner")

                // save the cert in shared prefs
                if (sharedPrefs == null) {
                    Timber.d("Shared prefs is null!")
                } else Timber.d("Shared prefs is NOT null")

                // The pin is stored only after verification, so a rejected certificate never
                // replaces the saved pin.
                sharedPrefs?.onCertificateValidated(cert)
                session?.addAlert(SessionRecoveryCertState(cert))
                // The pin string has the form "sha256/<base64 hash of the public key info>", which
                // is what CertificatePinner expects.
                return@withContext buildCertPinner(cert.pinCertificate(), session)
            } else {
                Timber.e("Could not verify recovery cert")
                session?.addAlert(SessionErrorState)
                return@withContext null
            }
        }

    /**
     * Downloads the recovery certificate and builds a new pinner from it.
     */
    suspend fun getRecoveryCertificatePinner(): CertificatePinner? = withContext(Dispatchers.IO) {
        // isVaEndpoint() decides whether the Hermes certificate paths are used.
        downloadRecoveryCertificate(isVaEndpoint())
    }

    /**
     * Launches a download of the recovery certificate in this scope.
     */
    fun downloadRecoveryCertificateForSdkSession() = launch {
        // Fire-and-forget: the result is dropped and failures are reported only through session
        // alerts. Once the job is cancelled, new launches from this scope are cancelled at once.
        downloadRecoveryCertificate(isVaEndpoint())
    }

    /**
     * Cancelling the shared job stops every coroutine launched here. The scope cannot be restarted
     * afterwards.
     */
    fun cancelJob() {
        job.cancel()
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Dropping the callback first means any validation finishing after destroy stores nothing.
        sharedPrefs = null
        cancelJob()
    }
}
