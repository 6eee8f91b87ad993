package com.welnevan.androidsdk.network

import retrofit2.Response

/**
 * Turns a nullable call into one that throws NullPointerException instead of returning null.
 */
internal class RetryIoCall(private val call: suspend () -> Response<*>?) {
    // A missing response is treated as an error.
    suspend operator fun invoke(): Response<*> = call.invoke()!!
}
