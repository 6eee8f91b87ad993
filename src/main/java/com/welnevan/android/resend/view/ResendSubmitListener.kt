/*
 * Handles the resend-invitation submit click by reading the email field and checking it through a
 * button event. If the check passes it asks the presenter to resend; otherwise it shows an error.
 */
package com.welnevan.android.resend.view

import android.view.View

import androidx.appcompat.widget.AppCompatEditText

import com.welnevan.android.ViewIds
import com.welnevan.android.resend.model.ResendInvitationButtonEvent
import com.welnevan.android.resend.model.ResendInvitationRequest
import com.welnevan.androidsdk.coroutines.stringValue

internal class ResendSubmitListener(private val activity: ResendInvitationActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // Loading is switched on before the email is read or checked.
        activity.setLoading(true)

        val email = activity
            .findViewById<AppCompatEditText>(ViewIds.resendEmail)
            .stringValue()

        val event = ResendInvitationButtonEvent(email)
        if (event.isValidEmail) {
            // The request carries the event's email, and nothing is sent if there is no presenter.
            activity.presenter?.resend(ResendInvitationRequest(event.email))
        } else {
            activity.showError("Invalid email")
        }
    }
}
