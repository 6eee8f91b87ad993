/*
 * Declares suspending calls for linking dependents, deleting profiles and saving surveys, each
 * returning an ApiResult. As a LifecycleObserver, it can be added to an Android Lifecycle.
 */
package com.welnevan.androidsdk.network

import androidx.lifecycle.LifecycleObserver

import com.welnevan.androidsdk.data.DependentLinking
import com.welnevan.androidsdk.data.EmptyResponse
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.shared.data.UserProfile

interface SuspendApi : LifecycleObserver {

    suspend fun linkDependent(dependentRequest: DependentLinking): ApiResult<UserProfile>

    suspend fun deletePatientProfile(): ApiResult<EmptyResponse>

    /**
     * body is an untyped map, so its keys and values are not checked at compile time.
     */
    suspend fun saveSurvey(body: Map<*, *>,
                             streamId: String): ApiResult<Stream>

}
