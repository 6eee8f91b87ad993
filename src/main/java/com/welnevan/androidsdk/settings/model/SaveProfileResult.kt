package com.welnevan.androidsdk.settings.model

/** Progress and outcome of a profile save. */
sealed class SaveProfileResult {
    class InProgress : SaveProfileResult()
    object Success : SaveProfileResult()
    data class Failure(val message: String?) : SaveProfileResult()
}

