package com.welnevan.android.auth.model

sealed class SignInResult {
    object Success : SignInResult()
    class Failure(val reason: SignInErrorReason) : SignInResult()
}
