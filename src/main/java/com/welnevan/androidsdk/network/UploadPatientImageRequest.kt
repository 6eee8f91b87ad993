/*
 * Builds an image body from a local path and uploads it as the patient's profile picture, with no
 * id needed.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.shared.data.UserProfile
import retrofit2.Response

suspend fun WelneVanCoroutineServiceInteractor.uploadPatientImageRequest(imagePath: String): Response<UserProfile> {

    // Throws before the image body is built if service is null.
    val api = service!!
    val imageBody = imageUploadHelper.getSendImageBody(
        imagePath,
        session.userId.toString(),
        false
    )
    return api.updateProfileImage(imageBody)
}
