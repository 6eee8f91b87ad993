package com.welnevan.androidsdk.coroutines

import com.welnevan.androidsdk.shared.data.ApiResult
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException
import retrofit2.Response
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Runs one API call: a successful response with a body is a Success, an HTTP error or any failure
 * an Error. A certificate-pinning failure is thrown on, so the caller can retry with the recovery
 * certificate.
 */
suspend fun <T : Any> execute(call: suspend () -> Response<T>): ApiResult<T> =
    try {
        toResult(call())
    } catch (e: SSLPeerUnverifiedException) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult.Error(e)
    }

/** Like [execute], for the last attempt: every failure, pinning included, is an Error. */
suspend fun <T : Any> retryIO(call: suspend () -> Response<T>): ApiResult<T> =
    try {
        execute(call)
    } catch (e: SSLPeerUnverifiedException) {
        ApiResult.Error(e)
    }

suspend fun <T : Any> safeApiCall(call: suspend () -> Response<T>): ApiResult<T> = retryIO(call)

private fun <T : Any> toResult(response: Response<T>): ApiResult<T> {
    val body = response.body()
    return if (response.isSuccessful && body != null) ApiResult.Success(body) else ApiResult.Error(HttpException(response))
}
