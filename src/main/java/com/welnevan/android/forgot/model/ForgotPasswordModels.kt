package com.welnevan.android.forgot.model

import com.welnevan.androidsdk.coroutines.DeviceUtils

class ForgotPasswordButtonEvent(val email: String) {
    val isValidEmail: Boolean
        get() = DeviceUtils.getEmailPattern().matcher(email).matches()
}

data class ForgotPasswordRequest(val email: String)
