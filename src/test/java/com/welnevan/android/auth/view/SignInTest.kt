/*
 * Drives the sign-in screen under Robolectric against the backend from Backend.shared() and checks
 * what each outcome leaves behind: the next activity started, the stored AppSession and, after a
 * passcode, the SDK session. Each test goes through signIn, which launches the screen, fills both
 * fields, clicks, waits for the screen to settle and then reads the error view. The app shadow
 * records every started activity, so a test can assert which screen came next or that none did.
 * Session state is read after the scenarios close, from the AppSession and SdkSession singletons.
 */
package com.welnevan.android.auth.view

import android.app.Application
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welnevan.android.R
import com.welnevan.android.RootedTestApp
import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.idle
import com.welnevan.android.main.view.MainActivity
import com.welnevan.android.session.model.SetApiUrlAction
import com.welnevan.android.waitFor
import com.welnevan.androidsdk.CirrusActivity
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A getter rather than a stored value, so each read shadows the current application; each
     * nextStartedActivity read removes the intent it returns from the recorded queue.
     */
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    private lateinit var backend: Backend

    @Before
    fun backend() {
        // Fetched before each test; the passcode test reads subscriber counts from it.
        backend = Backend.shared()
    }

    /** Signs in through the screen; answers the error shown, or null when none is. */
    private fun signIn(email: String, password: String): String? {
        // Stays null unless the error view is visible once the wait ends, so a successful sign-in
        // returns null.
        var error: String? = null
        ActivityScenario.launch(SignInActivity::class.java).use { scenario ->
            lateinit var activity: SignInActivity
            // onActivity runs the block on the main thread and returns only when it is done, which
            // is why the lateinit can be read on the next line.
            scenario.onActivity { activity = it }
            activity.findViewById<EditText>(R.id.signInEmail).setText(email)
            activity.findViewById<EditText>(R.id.signInPassword).setText(password)
            activity.findViewById<View>(R.id.signInButton).performClick()
            idle()
            // Settled when the screen finishes itself, as on success, or when the progress
            // indicator is no longer visible; if the progress was never shown, for example after a
            // form error, the wait ends at once.
            waitFor { activity.isFinishing || activity.findViewById<View>(R.id.signInProgress).visibility != View.VISIBLE }
            val errorView = activity.findViewById<TextView>(R.id.signInError)
            // An error view that exists but is hidden counts as no error.
            if (errorView.visibility == View.VISIBLE) error = errorView.text.toString()
        }
        return error
    }

    @Test
    fun `signing in stores the backend's token, then the passcode starts the SDK`() {
        // The address is padded with spaces on both sides and is still expected to sign in, so the
        // e-mail must be trimmed before it is used.
        assertNull(signIn(" pat@example.com ", Backend.PATIENT_PASSWORD))
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertTrue(AppSession.isLoggedIn())
        // A JWT is three dot-separated parts, so this checks the stored token has that shape.
        assertEquals(3, AppSession.sessionToken.split(".").size)
        assertFalse(AppSession.hasPasscode())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var main: MainActivity
            scenario.onActivity { main = it }
            // The same four digits are entered twice, and the main thread is drained after each
            // entry, before the SDK is expected to start.
            repeat(2) {
                main.findViewById<EditText>(R.id.pinEntryEditText).setText("1357")
                idle()
            }
            // Waits for both an SDK user and at least one backend subscriber under 11 before
            // checking which activity came next.
            waitFor { SdkSession.currentUser != null && backend.subscribers(11) > 0 }
            assertEquals(CirrusActivity::class.java.name, app.nextStartedActivity.component?.className)
        }
    }

    @Test
    fun `each sign-in error is shown and nothing is stored`() {
        // A whitespace-only e-mail counts as empty, and an address with no dot in its domain is
        // refused as invalid; the wrong password is refused with the credentials message.
        assertEquals("Please enter your e-mail.", signIn("  ", "secret"))
        assertEquals("Please enter your password.", signIn(Backend.PATIENT_EMAIL, ""))
        assertEquals("Please enter a valid e-mail.", signIn("pat@example", "secret"))
        assertEquals("Incorrect e-mail or password.", signIn(Backend.PATIENT_EMAIL, "Wrong-password1"))
        // An apostrophe is allowed in an address: it reaches the server.
        assertEquals("Incorrect e-mail or password.", signIn("o'brien@example.com", "Wrong-password1"))
        // Points the API at port 1 on the loopback address, where the attempt is expected to fail
        // to connect. This comes last, so the earlier cases still use the backend's URL.
        AppSession.publishSessionEvent(SetApiUrlAction("https://127.0.0.1:1/"))
        assertEquals("Could not sign in. Check your connection and try again.", signIn(Backend.PATIENT_EMAIL, Backend.PATIENT_PASSWORD))
        // None of the attempts in this test, including the one with valid credentials, opened
        // another screen or left a login.
        assertNull(app.nextStartedActivity)
        assertFalse(AppSession.isLoggedIn())
    }

    @Test
    @Config(application = RootedTestApp::class)
    fun `a rooted device is warned and not signed in`() {
        // On the rooted test application the screen shows no error text; the refusal appears as a
        // dialog instead.
        assertNull(signIn(Backend.PATIENT_EMAIL, Backend.PATIENT_PASSWORD))
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals("This device appears to be rooted. For your security the app cannot be used on it.", message)
        assertNull(app.nextStartedActivity)
        assertFalse(AppSession.isLoggedIn())
    }
}
