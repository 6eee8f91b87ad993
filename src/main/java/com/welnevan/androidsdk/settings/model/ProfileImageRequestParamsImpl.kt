/*
 * Turns an image path into the multipart parts of a profile image upload: the image re-encoded as
 * JPEG, plus fields for the platform and the SDK version.
 */
package com.welnevan.androidsdk.settings.model

import android.graphics.Bitmap
import com.welnevan.androidsdk.coroutines.DeviceUtils
import com.welnevan.androidsdk.eventstream.model.ImageBodyProvider
import com.welnevan.androidsdk.eventstream.model.ImageRequestParts
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.File

/** Builds the multipart parts of a profile image upload from a picked image file. */
object ProfileImageRequestParamsImpl : ImageBodyProvider {
    const val MOBILE_PLATFORM = "android"
    const val MOBILE_SDK_VERSION = "2"

    override fun getSendImageBody(uri: String, caption: String, visibleToPatient: Boolean): MultipartBody.Part {
        val stream = ByteArrayOutputStream()
        // The file is decoded by DeviceUtils into a scaled bitmap and recompressed in memory as
        // JPEG at quality 90, whatever its original format.
        DeviceUtils.decodeScaledBitmap(uri).compress(Bitmap.CompressFormat.JPEG, 90, stream)
        val body = stream.toByteArray().toRequestBody("image/jpeg".toMediaTypeOrNull())
        // The part is named image, and its file name keeps the base name with a .jpg extension, so
        // /x/photo.png becomes photo.jpg.
        return MultipartBody.Part.createFormData("image", File(uri).nameWithoutExtension + ".jpg", body)
    }

    override fun getImageRequestParts(path: String): ImageRequestParts = ImageRequestParts(
        getSendImageBody(path, "", false),
        MultipartBody.Part.createFormData("mobile_platform", MOBILE_PLATFORM),
        MultipartBody.Part.createFormData("mobile_sdk_version", MOBILE_SDK_VERSION)
    )
}
