/*
 * A plan and its configuration as read from JSON.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Plan(
    val id: Int? = null,
    val name: String,
    val config: Config,
    val logoImageUrl: String? = null,
    val externalId: String? = null,
    val patientLocationSelectionEnabled: Boolean = false
)

class Config(
    @Json(name = "inactive_stream_message") val inactiveStreamMessage: String? = null
)
