/*
 * A named event with a map of metadata, for Moshi's generated JSON adapter.
 */
package com.welnevan.androidsdk.shared.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class AnalyticsEvent(
    val eventName: String,
    val meta: Map<String, Any?>
)
