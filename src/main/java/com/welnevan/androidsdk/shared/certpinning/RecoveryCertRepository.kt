/*
 * Supplies the four downloads CertPinningHandler uses; it picks the Hermes certificate and
 * signature pair when isHermes is true, and branches on ApiResult Success or Error.
 */
package com.welnevan.androidsdk.shared.certpinning

import com.welnevan.androidsdk.shared.data.ApiResult
import okhttp3.ResponseBody

interface RecoveryCertRepository {
    suspend fun downloadHermesCertificate(): ApiResult<ResponseBody>
    suspend fun downloadHermesSignature(): ApiResult<ResponseBody>
    suspend fun downloadCertificate(): ApiResult<ResponseBody>
    suspend fun downloadSignature(): ApiResult<ResponseBody>
}
