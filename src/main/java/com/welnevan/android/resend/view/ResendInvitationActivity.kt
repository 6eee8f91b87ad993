/*
 * Reuses AccountRequestActivity with the resend layout's ids and sent message, then attaches the
 * submit and back-to-sign-in listeners.
 */
package com.welnevan.android.resend.view

import android.os.Bundle
import android.view.View
import com.welnevan.android.R
import com.welnevan.android.forgot.view.AccountRequestActivity

/**
 * Asks for the invitation e-mail again.
 */
class ResendInvitationActivity : AccountRequestActivity(R.layout.activity_resend_invitation, R.id.resendSubmit,
    R.id.resendProgress, R.id.resendError, R.string.resend_invitation_sent, ResendDismissListener.instance) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These lookups need the layout in place, so they must follow super.onCreate; this class
        // never calls setContentView itself.
        findViewById<View>(R.id.resendSubmit).setOnClickListener(ResendSubmitListener(this))
        findViewById<View>(R.id.resendBackToSignIn).setOnClickListener(ResendNavListener(this))
    }
}
