/*
 * The resend screen's typed e-mail with its pattern check, and the resend request body.
 */
package com.welnevan.android.resend.model

import com.welnevan.androidsdk.coroutines.DeviceUtils

class ResendInvitationButtonEvent(val email: String) {
    val isValidEmail: Boolean
        get() = DeviceUtils.getEmailPattern().matcher(email).matches()
}

data class ResendInvitationRequest(val email: String)
