/*
 * Stores the pin of a recovery certificate once CertPinningHandler has verified it, and reads that
 * pin back for later use.
 */
package com.welnevan.androidsdk.shared.certpinning

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LifecycleObserver
import timber.log.Timber
import java.security.cert.X509Certificate

internal class SdkCertSharedPrefs (context: Context) : CertPinCallback, LifecycleObserver {
        private val prefs: SharedPreferences? =
            context.getSharedPreferences("NetworkSharedPrefs", Context.MODE_PRIVATE)

        override fun onCertificateValidated(cert: X509Certificate) {
            val sha256Pin = cert.pinCertificate()
            if (sha256Pin.isNotEmpty()) {
                // Clearing removes every key in NetworkSharedPrefs, so only the latest fingerprint
                // stays stored.
                prefs?.edit()?.clear()?.apply()
                prefs?.edit()?.putString("recovery_cert_sha", sha256Pin)?.apply()
                Timber.d("Recovery cert SHA256 fingerprint stored.")
            } else {
                Timber.e("Error: Failed to store recovery cert!")
            }
        }

        override fun getPin(): String {
            // A missing pin or null prefs yields an empty string, so callers must treat an empty
            // result as meaning no pin is stored.
            return prefs?.getString("recovery_cert_sha", null) ?: run {
                Timber.e("Error: Failed to retrieve recovery cert! Recovery cert in shared prefs is null.")
                ""
            }
        }
    }
