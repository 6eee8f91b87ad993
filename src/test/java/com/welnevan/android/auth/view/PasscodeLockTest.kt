/*
 * Drives the passcode lock on the main screen under Robolectric: creating and confirming a
 * passcode, unlocking after a restart, failed attempts, the background timeout, and sign-out from
 * the lock screen or from the SDK. The helpers type a PIN by setting the field's text and then run
 * the main looper, and they read the lock's visibility, its header and the queue of started
 * activities. signInWithPasscode leaves state as after a restart with a passcode, which most tests
 * start from.
 */
package com.welnevan.android.auth.view

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welnevan.android.R
import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.auth.model.pojo.oauth.SdkAccessToken
import com.welnevan.android.idle
import com.welnevan.android.main.view.MainActivity
import com.welnevan.android.session.PasscodeSessionStore
import com.welnevan.androidsdk.CirrusActivity
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.session.SdkSession
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import android.os.Looper
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import zendesk.messaging.MessagingActivity

@RunWith(RobolectricTestRunner::class)
class PasscodeLockTest {
    private lateinit var activity: MainActivity

    /**
     * Keeps the launched activity in a field so the helpers below can reach its views.
     */
    private fun launchMain(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { s -> s.onActivity { activity = it } }

    private fun lockVisible() = activity.findViewById<View>(R.id.lockScreen).visibility == View.VISIBLE

    private fun header() = activity.findViewById<TextView>(R.id.pinEntryHeader).text.toString()

    /**
     * The whole PIN is set at once; idle runs the main-thread work the change queues before the
     * test checks the result.
     */
    private fun enter(pin: String) {
        activity.findViewById<EditText>(R.id.pinEntryEditText).setText(pin)
        idle()
    }

    /** Signed in with a token, the passcode created on the main screen, then the process ended. */
    private fun signInWithPasscode(pin: String) {
        AppSession.storeAccessToken(SdkAccessToken("token-1"))
        launchMain().use {
            enter(pin)
            enter(pin)
        }
        // Clearing the in-memory token and marking the lock timed out brings the state back to
        // that of a new process with a passcode stored.
        AppSession.setAccessToken("")
        AppSession.setLockTimedOut(true)
        // Drops the starts from setup so each test's nextStarted calls see only its own.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).clearNextStartedActivities()
    }

    /**
     * Takes the next started activity off the queue, so each call reads a later start.
     */
    private fun nextStarted() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.component?.className

    @Test
    fun `a passcode is created and confirmed after sign-in`() {
        AppSession.storeAccessToken(SdkAccessToken("token-1"))
        launchMain().use {
            assertTrue(lockVisible())
            assertEquals("Create a passcode", header())
            // A non-digit PIN is rejected; then 1234 and 4321 do not match and no passcode is
            // stored, and only two matching entries store one and open the SDK activity.
            enter("12a4")
            assertEquals("The passcode takes digits only.", ShadowToast.getTextOfLatestToast())
            enter("1234")
            enter("4321")
            assertEquals("The passcodes did not match.", ShadowToast.getTextOfLatestToast())
            assertFalse(AppSession.hasPasscode())
            enter("1234")
            enter("1234")
            assertFalse(lockVisible())
            assertTrue(AppSession.hasPasscode())
            assertEquals(CirrusActivity::class.java.name, nextStarted())
        }
    }

    @Test
    fun `a later start shows the lock screen, which opens with the right passcode only`() {
        signInWithPasscode("2580")
        ActivityScenario.launch(SignInActivity::class.java).use {
            // With a passcode stored, sign-in goes straight to the main screen.
            assertEquals(MainActivity::class.java.name, nextStarted())
        }
        launchMain().use {
            assertEquals("Enter your passcode", header())
            enter("1111")
            assertEquals("Incorrect passcode.", ShadowToast.getTextOfLatestToast())
            assertTrue(lockVisible())
            enter("2580")
            assertFalse(lockVisible())
            assertEquals("token-1", AppSession.sessionToken)
        }
    }

    @Test
    fun `a wrong passcode leaves no key that data could be stored under`() {
        signInWithPasscode("2580")
        // A new process: a new store over the same preferences.
        AppSession.setPasscodeStore(PasscodeSessionStore(ApplicationProvider.getApplicationContext(), AppSession))
        launchMain().use {
            enter("1111")
            // A token is stored after the failed attempt, and the right passcode must still
            // unlock.
            AppSession.storeAccessToken(SdkAccessToken("token-2"))
            enter("2580")
            assertFalse(lockVisible())
        }
    }

    @Test
    fun `the main screen opens the support chat once unlocked`() {
        signInWithPasscode("2580")
        launchMain().use {
            enter("2580")
            // Takes one queued start off, so the assertion below reads the start the button
            // causes.
            nextStarted()
            activity.findViewById<View>(R.id.supportChatButton).performClick()
            assertEquals(MessagingActivity::class.java.name, nextStarted())
        }
    }

    @Test
    fun `five wrong passcodes end the session`() {
        signInWithPasscode("2580")
        launchMain().use {
            // Five failures in a row end the session and go back to sign-in.
            repeat(5) { enter("1111") }
            assertEquals("Too many failed attempts. Please sign in again.", ShadowToast.getTextOfLatestToast())
            assertEquals(SignInActivity::class.java.name, nextStarted())
            assertFalse(AppSession.isLoggedIn())
        }
    }

    @Test
    fun `the app locks after 20 seconds in the background`() {
        signInWithPasscode("2580")
        launchMain().use { scenario ->
            enter("2580")
            assertFalse(lockVisible())
            scenario.moveToState(Lifecycle.State.CREATED)
            // 15 seconds in the background does not lock; 21 seconds does, so the limit lies
            // between the two.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            scenario.moveToState(Lifecycle.State.RESUMED)
            idle()
            assertFalse(lockVisible())
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
            scenario.moveToState(Lifecycle.State.RESUMED)
            idle()
            assertTrue(lockVisible())
            assertEquals("Enter your passcode", header())
        }
    }

    @Test
    fun `log out from the lock screen clears the session and returns to sign-in`() {
        signInWithPasscode("2580")
        launchMain().use {
            // Log out works from the locked screen, without the passcode being entered.
            activity.findViewById<View>(R.id.logoutButton).performClick()
            idle()
            assertEquals(SignInActivity::class.java.name, nextStarted())
            assertFalse(AppSession.hasPasscode())
            assertFalse(AppSession.isLoggedIn())
        }
    }

    @Test
    fun `signing out in the SDK ends the app session`() {
        signInWithPasscode("2580")
        launchMain().use {
            enter("2580")
            // An SDK sign-out event is enough to end the app session and return to sign-in.
            SdkSession.postEvent(CirrusEvents.LOGGED_OUT)
            idle()
            assertEquals(SignInActivity::class.java.name, nextStarted())
            assertFalse(AppSession.isLoggedIn())
        }
    }
}
