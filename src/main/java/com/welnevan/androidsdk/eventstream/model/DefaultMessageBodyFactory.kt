/*
 * Turns message data into OkHttp form-data fields and parts keyed in the message[...] style, which
 * a caller assembles into a multipart send request. Image attachments are decoded from a file
 * path, re-encoded as JPEG in memory, and given a file name built from the SDK id and device
 * model.
 */
package com.welnevan.androidsdk.eventstream.model

import android.graphics.Bitmap
import com.welnevan.androidsdk.coroutines.DeviceUtils
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.session.SdkSession
import java.io.ByteArrayOutputStream
import java.util.HashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object DefaultMessageBodyFactory : MessageBodyFactory {
  private val session = SdkSession

  /**
   * Builds a new map on each call holding only the body text under message[body], ready to pass as
   * a multipart field map.
   */
  override fun createMessageFields(message: Message): HashMap<String, RequestBody> {
    val map = HashMap<String, RequestBody>()
    map["message[body]"] = message.body.toRequestBody("text/plain".toMediaTypeOrNull())
    return map
  }

  override fun createEmptyBodyPart(): MultipartBody.Part {
    // The empty text still sends the message[body] field when there is no text; the null file name
    // makes it a plain form field rather than a file.
    val description = "".toRequestBody("text/plain".toMediaTypeOrNull())
    return MultipartBody.Part.createFormData("message[body]", null, description)
  }

  override fun createImagePart(path: String): MultipartBody.Part {
    val bitmap = DeviceUtils.decodeScaledBitmap(path)
    val stream = ByteArrayOutputStream()
    // Compresses the scaled bitmap to JPEG at quality 90 out of 100 into memory, and those bytes
    // become the attachment body.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
    val name = "android-Stream-Uploads-PatientID-${session.getSdkId()}-${DeviceUtils.getDeviceModel()}.jpg"
    val bytes = stream.toByteArray()
    val body = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
    return MultipartBody.Part.createFormData("message[attachment]", name, body)
  }

  override fun createMessageTypePart(): MultipartBody.Part {
    val description = "Message".toRequestBody("text/plain".toMediaTypeOrNull())
    return MultipartBody.Part.createFormData("message[message_type]", null, description)
  }

}
