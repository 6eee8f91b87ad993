package com.welnevan.androidsdk.network

import androidx.lifecycle.m

import com.welnevan.androidsdk.data.DependentLinking
import com.welnevan.androidsdk.data.EmptyResponse
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.shared.data.UserProfile

interface SuspendApi : m {

    suspend fun linkDependent(code: DependentLinking): ApiResult<UserProfile>

    suspend fun deleteSession(): ApiResult<EmptyResponse>

    /**
     * The body map is untyped, so neither its key nor its value types are checked at compile time.
     */
    suspend fun createStream(body: Map<*, *>,
                             customerId: String): ApiResult<Stream>

}
