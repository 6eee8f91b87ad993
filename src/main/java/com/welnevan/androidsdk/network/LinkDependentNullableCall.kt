/*
 * Posts the held DependentLinking via linkDependent and returns the UserProfile response, or
 * returns null with no request when getService() is null.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.DependentLinking
import com.welnevan.androidsdk.shared.data.UserProfile
import retrofit2.Response

internal class LinkDependentNullableCall(
    private val interactor: WelneVanCoroutineServiceInteractor,
    private val linking: DependentLinking,
) {
    suspend fun invoke(): Response<UserProfile>? = interactor.getService()?.linkDependent(linking)
}
