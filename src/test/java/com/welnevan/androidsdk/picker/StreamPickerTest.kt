/*
 * Tests the host activity's stream picker and patient picker. setUp starts the SDK with a device
 * id and waits until the customer and current user are loaded. It then builds the activity and
 * waits for four stream rows and for a socket subscriber on stream 11, so events the backend
 * pushes reach the app. tearDown stops the SDK and clears the session. The h1000dp qualifier gives
 * a screen tall enough for the rows to be laid out, because rows reads only the list's attached
 * children.
 */
package com.welnevan.androidsdk.picker

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.welnevan.android.await
import com.welnevan.androidsdk.CirrusActivity
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.eventstream.view.EventStreamFragment
import com.welnevan.androidsdk.picker.view.PatientPickerFragment
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.model.Customer
import com.welnevan.backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The conversation picker and the patient picker in the SDK's host screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class StreamPickerTest {
    private val backend = Backend.shared()
    private lateinit var activity: CirrusActivity

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // start returns a Boolean, which must be true for the rest of setUp to mean anything.
        assertTrue(WelneVan.start(context, backend.sdkSecret, backend.accessToken(), "device-picker"))
        // await keeps polling while the block returns null, so takeIf holds it until the current
        // user is also set.
        await { SdkSession.customer?.takeIf { SdkSession.currentUser != null } }
        activity = Robolectric.buildActivity(CirrusActivity::class.java).setup().get()
        await { rows(R.id.streamPickerList).takeIf { it.size == 4 } }
        // Without a subscriber on stream 11, a post pushed in a test could go out before the app
        // listens.
        await { backend.subscribers(11).takeIf { it > 0 } }
    }

    @After
    fun tearDown() {
        WelneVan.stop()
        SdkSession.clear()
    }


    private fun rows(listId: Int): List<View> {
        // Returns an empty list while the list view is not in the hierarchy, so a waiting caller
        // keeps polling instead of failing.
        val list = activity.findViewById<RecyclerView>(listId) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Gives one Boolean per attached row, true where its red dot is visible.
     */
    private fun dots() = rows(R.id.streamPickerList).map { it.findViewById<View>(R.id.streamItemRedDot).visibility == View.VISIBLE }

    @Test
    fun listsTheUsersStreams() {
        val rows = rows(R.id.streamPickerList)
        // Two streams share the name "Primary Care", so the rows are checked by position.
        assertEquals(listOf("Primary Care", "Behavioral Health", "Urgent Care", "Primary Care"), rows.map { text(it, R.id.streamItemName) })
        assertEquals("Pat Rivera", activity.findViewById<TextView>(R.id.navHeaderUserName).text.toString())
        assertEquals(listOf(false, false, false, false), dots())
    }

    @Test
    fun aNewMessageOverTheSocketMarksItsStream() {
        backend.providerPost(12, "Your lab results are in.")
        // A post to stream 12 must mark only the second row.
        assertEquals(listOf(false, true, false, false), await { dots().takeIf { true in it } })
    }

    @Test
    fun choosingADependentShowsTheDependentsStreams() {
        // The action bar title is kept so the test can check that choosing a patient restores it.
        val title = activity.supportActionBar?.title
        activity.findViewById<View>(R.id.navHeaderPatientSelector).performClick()
        val sam = await { rows(R.id.patientPickerList).firstOrNull { it.findViewById<TextView>(R.id.familyMemberName)?.text == "Sammy Rivera" } }
        sam.performClick()
        // The dependent has one stream, and the header names whose conversations are listed.
        await { rows(R.id.streamPickerList).takeIf { it.size == 1 } }
        assertEquals("Conversations for SAM", activity.findViewById<TextView>(R.id.streamPickerListHeader).text.toString())
        // No PatientPickerFragment may remain, and the back stack must be empty.
        assertEquals(null, activity.supportFragmentManager.fragments.firstOrNull { it is PatientPickerFragment })
        // The picker closes as back would close it: the list's own title, and nothing left to go back to.
        assertEquals(title, activity.supportActionBar?.title)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)

        // The user is offered beside the dependents, and brings back their own streams.
        activity.findViewById<View>(R.id.navHeaderPatientSelector).performClick()
        // The user's own row brings back the four streams.
        await { rows(R.id.patientPickerList).firstOrNull { it.findViewById<TextView>(R.id.familyMemberName)?.text == "Pat Rivera" } }.performClick()
        await { rows(R.id.streamPickerList).takeIf { it.size == 4 } }
        assertEquals(title, activity.supportActionBar?.title)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun theSelectorOpensWhenTheDependentsArriveAfterTheScreen() {
        val user = SdkSession.currentUser!!
        // Dependent linking is turned off and the profile is cleared before a second activity is
        // built, so the screen starts with no dependents.
        SdkSession.setCustomer(Customer(isDependentLinkingEnabled = false))
        // The screen starts before the profile (and its dependents) has arrived.
        SdkSession.setUserProfile(null)
        activity = Robolectric.buildActivity(CirrusActivity::class.java).setup().get()

        // Setting the profile afterwards must reveal the selector icon, and the selector must then
        // list the dependent.
        SdkSession.setUserProfile(user)
        await { activity.findViewById<View>(R.id.navHeaderPatientSelectorIcon).takeIf { it.visibility == View.VISIBLE } }
        activity.findViewById<View>(R.id.navHeaderPatientSelector).performClick()
        await { rows(R.id.patientPickerList).firstOrNull { it.findViewById<TextView>(R.id.familyMemberName)?.text == "Sammy Rivera" } }
    }

    @Test
    fun aRowOpensItsStream() {
        // Taps the third row.
        rows(R.id.streamPickerList)[2].performClick()
        await { activity.supportFragmentManager.findFragmentById(R.id.container) as? EventStreamFragment }
        // The tapped row must open an EventStreamFragment in the container, and the session's
        // secret must be "13", the id of that row's stream.
        assertEquals("13", SdkSession.secret)
    }
}
