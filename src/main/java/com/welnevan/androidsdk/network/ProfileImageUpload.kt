/*
 * Builds a request body from the image URL and the session user id, then sends it with
 * updateProfileImage; without a service, returns null.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.shared.data.UserProfile
import okhttp3.MultipartBody
import retrofit2.Response

internal suspend fun WelneVanCoroutineServiceInteractor.ProfileImageUpload(url: String): Response<UserProfile>? {
    val cmdService = service ?: return null

    val requestBody = requestParams.getSendImageBody(url, session.userId.toString(), false)
    return cmdService.updateProfileImage(requestBody)
}
