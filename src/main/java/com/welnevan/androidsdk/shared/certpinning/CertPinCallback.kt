/*
 * Supplies an optional pin string and is notified with a validated X509 certificate.
 */
package com.welnevan.androidsdk.shared.certpinning

import java.security.cert.X509Certificate

interface CertPinCallback {
    fun getPin(): String?

    fun onCertificateValidated(certificate: X509Certificate)

    companion object
}
