package com.welnevan.androidsdk.data

import android.graphics.Bitmap
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Attachment(
    val url: String? = null,
    val size: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumb: AttachmentSize? = null,
    val preview: AttachmentSize? = null,
    val large: AttachmentSize? = null
) {
    /** The picked image shown while a temporary message is being sent (never sent as JSON). */
    @Transient
    var tempBmp: Bitmap? = null

    @JsonClass(generateAdapter = true)
    class AttachmentSize(
        val url: String,
        val size: Int?,
        val type: String?,
        val width: Int?,
        val height: Int?
    )
}
