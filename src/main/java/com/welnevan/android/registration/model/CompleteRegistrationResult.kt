package com.welnevan.android.registration.model

import androidx.annotation.StringRes

sealed class CompleteRegistrationResult {
    /** Show the form's page with this index. */
    class Move(val page: Int) : CompleteRegistrationResult()

    object Success : CompleteRegistrationResult()

    class Failure(@StringRes val messageRes: Int) : CompleteRegistrationResult()

    /** 406: the invitation token was refused; body is the server's answer. */
    class TokenAuthFailure(val body: String) : CompleteRegistrationResult()

    /** 422: the server's errors per field. */
    class ValidationFailure(val errors: ValidationErrorMap) : CompleteRegistrationResult()
}
