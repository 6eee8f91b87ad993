/*
 * Builds an image body from a local path and uploads it as the picture of the dependent with that
 * id.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.Dependent
import retrofit2.Response

suspend fun WelneVanCoroutineServiceInteractor.uploadDependentImageRequest(
    id: String,
    imagePath: String,
): Response<Dependent> {

    // Taken before the body is built, so a null service throws without reading the image.
    val api = service!!
    // Passes true where the patient upload passes false; the session user id goes in as a string.
    val imageBody = imageUploadHelper.getSendImageBody(
        imagePath,
        session.userId.toString(),
        true
    )
    return api.updateDependentImage(id, imageBody)
}
