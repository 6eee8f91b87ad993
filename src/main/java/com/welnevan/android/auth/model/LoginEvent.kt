package com.welnevan.android.auth.model

import com.welnevan.androidsdk.coroutines.DeviceUtils

/**
 * What the sign-in screen sends to its presenter.
 */
sealed class LoginEvent {
    class Request(val email: String, val password: String) : LoginEvent() {
        val isEmptyUsername: Boolean
            get() = email.isBlank()

        val isEmptyPassword: Boolean
            get() = password.isEmpty()

        val isValidEmail: Boolean
            get() = DeviceUtils.getEmailPattern().matcher(email).matches()
    }
}
