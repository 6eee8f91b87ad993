package com.welnevan.android.network

import com.welnevan.android.registration.model.ValidationErrorMap
import retrofit2.HttpException

/**
 * The field errors of a 422 answer as text; null for any other failure.
 */
fun Throwable.validationMessage(): String? =
    (this as? HttpException)?.takeIf { it.code() == 422 }
        ?.response()?.errorBody()?.string()
        ?.let { ValidationErrorMap.fromString(it).describe() }
