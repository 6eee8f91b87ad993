/*
 * Walks the forgot-password, reset-password and resend-invitation screens under Robolectric. Each
 * screen is entered the way a user reaches it: through its link on the sign-in screen, or for
 * reset through a view intent that carries the token. Small Activity extensions type into a view,
 * click it and read a visible error, each by view id. fromSignIn launches sign-in, clicks a link,
 * asserts the recorded intent targets the expected class, then relaunches that intent and hands
 * the screen to the test. Outcomes are read from the latest dialog or toast, and from the
 * backend's reset tokens and resend counts.
 */
package com.welnevan.android.forgot.view

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welnevan.android.R
import com.welnevan.android.auth.view.SignInActivity
import com.welnevan.android.resend.view.ResendInvitationActivity
import com.welnevan.android.reset.view.ResetPasswordActivity
import com.welnevan.android.waitFor
import com.welnevan.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Forgot password, reset password and resend invitation, each opened as the user reaches it. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private lateinit var backend: Backend
    /**
     * Each read shadows the current application; nextStartedActivity removes the intent it
     * returns.
     */
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    @Before
    fun backend() {
        backend = Backend.shared()
    }

    private fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Null when the view is hidden, so an error that was cleared reads the same as no error.
     */
    private fun Activity.error(id: Int) = findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Opens [screen] from the sign-in screen's link [link]. */
    private fun <A : Activity> fromSignIn(link: Int, screen: Class<A>, block: (A) -> Unit) {
        // Sign-in is closed right after the click; only the intent it recorded is needed.
        ActivityScenario.launch(SignInActivity::class.java).use { it.onActivity { signIn -> signIn.click(link) } }
        val intent = app.nextStartedActivity
        assertEquals(screen.name, intent.component?.className)
        // Launching the recorded intent itself keeps any extras or data the link put on it.
        ActivityScenario.launch<A>(intent).use { scenario ->
            lateinit var screen: A
            scenario.onActivity { screen = it }
            block(screen)
        }
    }

    /**
     * Null when no dialog has been shown yet, which the local refusal check relies on.
     */
    private fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun `forgot password sends the reset e-mail, and an invalid e-mail is refused`() {
        fromSignIn(R.id.forgotPasswordLink, ForgotPasswordActivity::class.java) { screen ->
            screen.type(R.id.forgot_email, "pat@example")
            screen.click(R.id.forgotSubmit)
            // The invalid address is refused on the screen: the error shows at once and no dialog
            // appears.
            assertEquals("Invalid email", screen.error(R.id.forgotError))
            assertNull(ShadowDialog.getLatestDialog())
            screen.type(R.id.forgot_email, Backend.PATIENT_EMAIL)
            screen.click(R.id.forgotSubmit)
            // A token issued by the backend shows the request went through; the confirmation
            // dialog may come later, so it is polled separately.
            waitFor { backend.resetTokenFor(Backend.PATIENT_EMAIL) != null }
            waitFor { dialogMessage() == "If the e-mail belongs to an account, a reset link is on its way." }
        }
    }

    @Test
    fun `the reset link sets a new password, a mismatch and a bad code (422) are refused`() {
        // Requests a reset straight from the forgot screen to obtain a real token, without going
        // through sign-in.
        ActivityScenario.launch(ForgotPasswordActivity::class.java).use { scenario ->
            scenario.onActivity { screen ->
                screen.type(R.id.forgot_email, Backend.PATIENT_EMAIL)
                screen.click(R.id.forgotSubmit)
            }
            waitFor { backend.resetTokenFor(Backend.PATIENT_EMAIL) != null }
        }
        // Read after the scenario has closed; the same token is expected to be gone once it has
        // been used.
        val token = backend.resetTokenFor(Backend.PATIENT_EMAIL)
        // setClass fixes the target activity, while the action and the data make the intent look
        // like an opened link; the screen is expected to copy the token from the query into its
        // field.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("welnevan://reset_password?reset_password_token=$token"))
            .setClass(ApplicationProvider.getApplicationContext(), ResetPasswordActivity::class.java)
        ActivityScenario.launch<ResetPasswordActivity>(link).use { scenario ->
            lateinit var screen: ResetPasswordActivity
            scenario.onActivity { screen = it }
            assertEquals(token, screen.findViewById<EditText>(R.id.resetToken).text.toString())
            screen.type(R.id.resetPassword, Backend.PATIENT_PASSWORD)
            // A confirmation that differs is caught on the screen, so no wait is needed.
            screen.type(R.id.resetConfirmPassword, "Password2!")
            screen.click(R.id.resetSubmit)
            assertEquals("The passwords do not match.", screen.error(R.id.resetError))
            // An unknown code reaches the backend, and its 422 is shown in "field: message" form.
            screen.type(R.id.resetToken, "RESET-NOPE")
            screen.type(R.id.resetConfirmPassword, Backend.PATIENT_PASSWORD)
            screen.click(R.id.resetSubmit)
            waitFor { screen.error(R.id.resetError) == "reset_password_token: is invalid" }
            // Goes back to the real token, with both password fields now equal.
            screen.type(R.id.resetToken, token!!)
            screen.click(R.id.resetSubmit)
            waitFor { ShadowToast.getTextOfLatestToast() == "Your password was changed. Please sign in." }
            assertEquals(SignInActivity::class.java.name, app.nextStartedActivity.component?.className)
            // The token is single-use: after a successful reset, the backend holds none for the
            // address.
            assertNull(backend.resetTokenFor(Backend.PATIENT_EMAIL))
        }
    }

    @Test
    fun `resend invitation sends it again, an invalid e-mail and one with no invitation are refused`() {
        fromSignIn(R.id.resendInvitationLink, ResendInvitationActivity::class.java) { screen ->
            screen.type(R.id.resendEmail, "old@example")
            // No dot in the domain, so the screen refuses this address without a request.
            screen.click(R.id.resendSubmit)
            assertEquals("Invalid email", screen.error(R.id.resendError))
            // A well-formed address with no pending invitation is refused by the server instead.
            screen.type(R.id.resendEmail, Backend.PATIENT_EMAIL)
            screen.click(R.id.resendSubmit)
            waitFor { screen.error(R.id.resendError) == "email: has no pending invitation" }
            // Adds an invitation so that the third attempt has something to resend.
            backend.addInvitation("INVITE-RESEND", "again@example.com")
            screen.type(R.id.resendEmail, "again@example.com")
            screen.click(R.id.resendSubmit)
            waitFor { dialogMessage() == "If an invitation is waiting for that e-mail, it was sent again." }
            // Exactly one resend is recorded for that address.
            assertEquals(1, backend.resendCount("again@example.com"))
        }
    }
}
