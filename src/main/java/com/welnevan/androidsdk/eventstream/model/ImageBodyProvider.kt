/*
 * Declares how an image upload becomes multipart data, either as one part from a URI, caption and
 * visibility flag, or as grouped parts from a path.
 */
package com.welnevan.androidsdk.eventstream.model

import okhttp3.MultipartBody

interface ImageBodyProvider {
  fun getSendImageBody(uri: String, caption: String, visibleToPatient: Boolean): MultipartBody.Part

  fun getImageRequestParts(path: String): ImageRequestParts
}
