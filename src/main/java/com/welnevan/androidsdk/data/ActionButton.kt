/*
 * Moshi model for an action button: an optional action, label, stream id and expiry, all
 * defaulting to null. @Json maps the snake_case keys, and the strings "navigate" and "video_now"
 * map to Action values.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.joda.time.DateTime

@JsonClass(generateAdapter = true)
class ActionButton(
    var action: Action? = null,
    var label: String? = null,
    @Json(name = "stream_id")
    var streamId: String? = null,
    @Json(name = "expires_at")
    var expiresAt: DateTime? = null
) {

    @Suppress("EnumEntryName")
    enum class Action {
        @Json(name = "navigate")
        NAVIGATE,

        @Json(name = "video_now")
        VIDEO
    }
}
