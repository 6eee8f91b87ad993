/*
 * Handles the forgot-password submit click by reading the email field and checking it through a
 * button event. If the check passes it asks the presenter for a reset; otherwise it shows an
 * error.
 */
package com.welnevan.android.forgot.view

import android.view.View

import androidx.appcompat.widget.AppCompatEditText

import com.welnevan.android.ViewIds
import com.welnevan.android.forgot.model.ForgotPasswordButtonEvent
import com.welnevan.android.forgot.model.ForgotPasswordRequest
import com.welnevan.androidsdk.coroutines.stringValue

internal class ForgotPasswordSubmitListener(private val activity: ForgotPasswordActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // Loading is switched on before the email is read or checked.
        activity.setLoading(true)

        val email = activity
            .findViewById<AppCompatEditText>(ViewIds.forgot_email)
            .stringValue()

        val event = ForgotPasswordButtonEvent(email)
        // The event decides validity, so this listener has no email rules of its own.
        if (event.isValidEmail) {
            // The request carries the event's email, not the raw field text, and nothing is sent
            // if there is no presenter.
            activity.presenter?.requestReset(ForgotPasswordRequest(event.email))
        } else {
            activity.showError("Invalid email")
        }
    }
}
