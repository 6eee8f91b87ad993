/*
 * Tests the registration screen opened from an invitation link. The screen loads the invitation
 * into the form, checks completeness and the terms box on the first page, checks the password
 * rules on the second page, then submits to the backend. open builds the intent, with a token in
 * its data or with none, stores the launched activity in a field and runs the test block inside
 * the scenario. That lets text, type and visible act on the current screen. next clicks and drains
 * the main thread for checks that finish there; submit expects the progress to show and waits for
 * it to clear, because sending runs in the background.
 */
package com.welnevan.android.registration.view

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welnevan.android.R
import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.idle
import com.welnevan.android.main.view.MainActivity
import com.welnevan.android.resend.view.ResendInvitationActivity
import com.welnevan.android.waitFor
import com.welnevan.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * Set by open on every launch; the helpers below read it, so they work only inside an open
     * block.
     */
    private lateinit var activity: RegistrationActivity
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    @Before
    fun backend() {
        // Called for its effect only; the returned backend is not kept.
        Backend.shared()
    }

    /** Opens the invitation link, as the invitation e-mail does. */
    private fun open(token: String?, block: (ActivityScenario<RegistrationActivity>) -> Unit) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), RegistrationActivity::class.java)
        // A null token leaves the intent without data, which is the missing-invitation case.
        if (token != null) intent.data = Uri.parse("welnevan://register?invitation_token=$token")
        ActivityScenario.launch<RegistrationActivity>(intent).use { scenario ->
            scenario.onActivity { activity = it }
            block(scenario)
        }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun type(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun next() {
        activity.findViewById<View>(R.id.regButton).performClick()
        idle()
    }

    /** Presses the button that sends the registration: the call runs off the main thread, so the click returns with the progress showing. */
    private fun submit() {
        activity.findViewById<View>(R.id.regButton).performClick()
        // Checked right after the click: if sending finished on the main thread, the progress
        // would already be hidden by this point.
        assertTrue(visible(R.id.regProgress))
        waitFor { !visible(R.id.regProgress) }
    }

    private fun fillForm() {
        // Fills the five first-page text fields and leaves the terms checkbox untouched.
        mapOf(R.id.regFirstName to "Olu", R.id.regLastName to "Ade", R.id.regZipcode to "10002",
            R.id.regGender to "male", R.id.regDob to "1980-01-01").forEach { (id, value) -> type(id, value) }
    }

    @Test
    fun `an invitation is accepted, the password refused (422) then the account made and the passcode next`() {
        open("INVITE-PENDING-1") {
            // The form is filled from the pending invitation off the main thread, so the test
            // waits for the loaded first name.
            waitFor { text(R.id.regFirstName) == "Nia" }
            assertEquals("10001", text(R.id.regZipcode))
            assertTrue(visible(R.id.regTermsGroup))
            assertTrue(text(R.id.regTermsText).startsWith("Welnevan Care"))
            next()
            // Loaded fields alone do not pass, because the terms box is still unchecked.
            assertEquals("Please complete every field.", text(R.id.regError))
            activity.findViewById<CheckBox>(R.id.regTermsCheck).isChecked = true
            next()
            assertTrue(visible(R.id.regPasswordPage))
            assertEquals("At least 8 characters with an upper-case letter, a lower-case letter and a digit.", text(R.id.regPasswordPolicy))
            // This password has no digit, yet it is sent (the progress shows); the server's
            // refusal is what reports the missing digit.
            type(R.id.regPassword, "Abcdefgh")
            type(R.id.regConfirmPassword, "Abcdefgh")
            submit()
            assertEquals("password: must include an upper-case letter, a lower-case letter and a digit", text(R.id.regError))
            assertFalse(AppSession.isLoggedIn())
            type(R.id.regPassword, "Abcdefg1")
            type(R.id.regConfirmPassword, "Abcdefg1")
            submit()
            assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
            assertTrue(AppSession.isLoggedIn())
        }
    }

    @Test
    fun `the form checks completeness and the password rules before sending`() {
        // The used invitation still opens the form and shows an error once it is answered; the
        // form checks run regardless.
        open("INVITE-USED-1") {
            waitFor { visible(R.id.regError) }
            fillForm()
            type(R.id.regLastName, "")
            next()
            assertEquals("Please complete every field.", text(R.id.regError))
            type(R.id.regLastName, "Ade")
            next()
            assertTrue(visible(R.id.regPasswordPage))
            // No upper-case letter: the screen stays on the password page and reports it with the
            // same generic message, without sending.
            type(R.id.regPassword, "abcdefg1")
            type(R.id.regConfirmPassword, "abcdefg1")
            next()
            assertEquals("Please complete every field.", text(R.id.regError))
            type(R.id.regPassword, "Abcdefg1")
            type(R.id.regConfirmPassword, "Abcdefg2")
            // The mismatch hint appears as the text changes, before any click.
            assertTrue(visible(R.id.regPasswordMismatch))
            next()
            assertEquals("Please complete every field.", text(R.id.regError))
            assertFalse(AppSession.isLoggedIn())
        }
    }

    @Test
    fun `a screen that comes back keeps the edits and watches the password fields once`() {
        // Moving the screen to CREATED and back, twice, stops and restarts it without recreating
        // it.
        open("INVITE-PENDING-1") { scenario ->
            waitFor { text(R.id.regFirstName) == "Nia" }
            type(R.id.regZipcode, "10009")
            val password = activity.findViewById<EditText>(R.id.regPassword)
            // The watcher count before the restarts; the assertion below requires it to be
            // unchanged, so restarting must not add another password watcher.
            val watchers = shadowOf(password).watchers.size
            repeat(2) {
                scenario.moveToState(Lifecycle.State.CREATED)
                scenario.moveToState(Lifecycle.State.RESUMED)
            }
            assertEquals(watchers, shadowOf(password).watchers.size)
            // Each start answers the invitation again.
            Thread.sleep(500)
            // Drains whatever the repeated answers posted during the half-second pause; the zip
            // code the user typed must survive them.
            idle()
            assertEquals("10009", text(R.id.regZipcode))
        }
    }

    @Test
    fun `a used invitation is refused (406)`() {
        // The refusal comes only at submit, as the server's 406.
        open("INVITE-USED-1") {
            waitFor { visible(R.id.regError) }
            fillForm()
            next()
            type(R.id.regPassword, "Abcdefg1")
            type(R.id.regConfirmPassword, "Abcdefg1")
            submit()
            assertEquals("This invitation is invalid or has already been used.", text(R.id.regError))
            assertFalse(AppSession.isLoggedIn())
        }
    }

    @Test
    fun `without an invitation the screen offers to resend it`() {
        open(null) {
            // With no token there is nothing to wait for, and a single drain of the main thread is
            // enough for the error to show.
            idle()
            // Compared against the string resource, so the test does not depend on the wording.
            assertEquals(activity.getString(R.string.reg_missing_invitation), text(R.id.regError))
            activity.findViewById<View>(R.id.regResendLink).performClick()
            // The resend link opens the resend-invitation screen.
            assertEquals(ResendInvitationActivity::class.java.name, app.nextStartedActivity.component?.className)
        }
    }
}
