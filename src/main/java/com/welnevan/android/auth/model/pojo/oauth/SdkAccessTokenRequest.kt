package com.welnevan.android.auth.model.pojo.oauth

/**
 * Body of the sign-in call that trades e-mail and password for an SDK access token.
 */
data class SdkAccessTokenRequest(val email: String, val password: String)
