package com.welnevan.androidsdk.shared.data

/** Outcome of a coroutine API call. */
sealed class ApiResult<out T : Any> {
    data class Success<out T : Any>(val data: T) : ApiResult<T>()
    data class Error(val throwable: Throwable) : ApiResult<Nothing>()
}
