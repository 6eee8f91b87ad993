package com.welnevan.android.auth.model

/**
 * The whole text of the passcode field after a change.
 */
data class PinEnteredEvent(val text: String)
