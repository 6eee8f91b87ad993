/*
 * Body of the password reset call; Moshi maps two of its fields to snake_case keys.
 */
package com.welnevan.android.reset.model

import com.squareup.moshi.Json

data class ResetPasswordRequest(
    @Json(name = "reset_password_token") val resetPasswordToken: String,
    val password: String,
    @Json(name = "password_confirmation") val passwordConfirmation: String
)
