package com.welnevan.android.registration.model

/** The token of an invitation link; blank when the screen was opened without one. */
data class InvitationToken(val invitationToken: String = "")
