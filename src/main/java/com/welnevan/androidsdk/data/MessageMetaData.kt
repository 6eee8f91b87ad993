/*
 * Holds optional message metadata, all defaulting to null. The Action constants map to the
 * lowercase JSON strings shown, and one of them contains a space.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MessageMetaData (
    var progressNote: ProgressNote? = null,
    var action: Action? = null,
    @Json(name = "action_button")
    var actionButton: ActionButton? = null
) {
    enum class Action {
        @Json(name = "transfer")
        TRANSFER,
        @Json(name = "dismiss")
        DISMISS,
        @Json(name = "admin dismiss")
        ADMIN_DISMISS,
        @Json(name = "cancel")
        CANCEL,
    }
}
