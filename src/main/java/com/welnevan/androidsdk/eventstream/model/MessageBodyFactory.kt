package com.welnevan.androidsdk.eventstream.model

import com.welnevan.androidsdk.data.Message
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.util.HashMap

/** Builds the multipart parts of POST streams/{id}/messages. */
interface MessageBodyFactory {
    fun createMessageFields(message: Message): HashMap<String, RequestBody>
    fun createEmptyBodyPart(): MultipartBody.Part
    fun createImagePart(path: String): MultipartBody.Part
    fun createMessageTypePart(): MultipartBody.Part
}

/** The parts of a profile image upload (PUT profile / PUT dependents/{id}, multipart). */
class ImageRequestParts(
    val profileImage: MultipartBody.Part?,
    val mobilePlatform: MultipartBody.Part,
    val mobileSDKVersion: MultipartBody.Part
)
