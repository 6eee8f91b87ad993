/*
 * Moshi-mapped plan record with a payer, a display name and a copay message; only the subscriber
 * ID may be absent, and it defaults to null.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PayorPlan(
    @Json(name = "subscriber_id") val subscriberId: String? = null,
    @Json(name = "name") val name: String,
    @Json(name = "copay_message") val copayMessage: String,
    @Json(name = "payor") val payor: Payor
)
