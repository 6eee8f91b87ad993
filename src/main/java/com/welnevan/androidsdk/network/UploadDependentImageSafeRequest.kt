package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.data.Dependent
import retrofit2.Response

suspend fun WelneVanCoroutineServiceInteractor.uploadDependentImageSafeRequest(
    id: String,
    imagePath: String,
): Response<Dependent>? {

    // The image body is only built once a service is available
    val api = service ?: return null
    // Body carries the session user's id; the dependent's id is passed separately.
    val imageBody = imageUploadHelper.getSendImageBody(
        imagePath,
        session.userId.toString(),
        true
    )
    return api.updateDependentImage(id, imageBody)
}
