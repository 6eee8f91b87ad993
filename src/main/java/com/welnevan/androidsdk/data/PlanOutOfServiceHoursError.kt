/*
 * Moshi-mapped error response body with an optional error list, empty by default, and optional
 * metadata.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlanOutOfServiceHoursError(
    @Json(name = "errors") val errors: List<BaseError>? = emptyList(),
    @Json(name = "meta") val meta: ErrorMeta? = null
)
