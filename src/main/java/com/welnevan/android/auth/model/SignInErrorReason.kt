package com.welnevan.android.auth.model

enum class SignInErrorReason {
    EMPTY_USERNAME,
    EMPTY_PASSWORD,
    INVALID_EMAIL,
    ROOT,
    HTTP_ERROR,
    UNKNOWN
}
