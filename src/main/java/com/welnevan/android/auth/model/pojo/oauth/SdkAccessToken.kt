package com.welnevan.android.auth.model.pojo.oauth

import com.squareup.moshi.Json

/**
 * The SDK access token (a JWT) that sign-in and registration answer with.
 */
data class SdkAccessToken(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "expires_in") val expiresIn: Long? = null
)
