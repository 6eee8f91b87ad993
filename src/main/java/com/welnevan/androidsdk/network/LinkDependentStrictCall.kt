/*
 * Posts the held DependentLinking via linkDependent for a UserProfile response; a null from
 * getService() throws NullPointerException instead of returning null.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.DependentLinking
import com.welnevan.androidsdk.shared.data.UserProfile
import retrofit2.Response

internal class LinkDependentStrictCall(
    private val interactor: WelneVanCoroutineServiceInteractor,
    private val linking: DependentLinking,
) {
    suspend fun invoke(): Response<UserProfile> = interactor.getService()!!.linkDependent(linking)
}
