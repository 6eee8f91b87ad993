/*
 * JSON model whose nullable errorMessage is read from the key base.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BaseError(@Json(name = "base") val errorMessage: String?)
