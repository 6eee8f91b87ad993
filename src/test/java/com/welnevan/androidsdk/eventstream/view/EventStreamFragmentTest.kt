/*
 * Robolectric tests for the stream screen, run against the Backend from Backend.shared(). Each
 * test opens a StreamScreen for a seeded stream, then acts on its views or has the backend post,
 * type or push events. It polls with waitFor until the fragment's rows, SdkSession.sessionInfo or
 * the backend's store shows the result. Every screen opened through open is recorded and closed
 * after the test, which stops the SDK and clears the session. Tests that change backend state (off
 * hours, the session token, stored messages, the user's location) restore it in finally blocks,
 * because later tests read the same backend.
 */
package com.welnevan.androidsdk.eventstream.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.welnevan.android.waitFor
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.data.Attachment
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.MessageParticipant
import com.welnevan.androidsdk.data.UserType
import com.welnevan.androidsdk.eventstream.view.holder.AttachmentHolder
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.video.view.VideoSessionActivity
import com.welnevan.backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.plugins.RxJavaPlugins
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EventStreamFragmentTest {

    private val backend = Backend.shared()

    /**
     * Holds each opened screen so closeScreens can close it even when an assertion fails partway
     * through a test.
     */
    private val screens = ArrayList<StreamScreen>()

    @After
    fun closeScreens() = screens.forEach { it.close() }

    /**
     * rows is the minimum row count StreamScreen waits for before returning; stream 13 has no
     * messages, so its tests pass 1.
     */
    private fun open(streamId: Int, rows: Int = 2) = StreamScreen(backend, streamId, rows).also { screens += it }

    /**
     * Types into the message field and taps send, the same path a user takes.
     */
    private fun StreamScreen.send(text: String) {
        view<EditText>(R.id.et_message).setText(text)
        view<View>(R.id.btn_send).performClick()
    }

    @Test
    fun opensAStreamWithItsHistoryAndLoadsOlderPagesNearTheTop() {
        val screen = open(11)
        // 26 rows are expected: the first page of 25 messages plus the welcome header row.
        waitFor { screen.list.adapter!!.itemCount == 25 + 1 } // the first page and the welcome header
        assertTrue(screen.rowTexts().contains(backend.messages(11).last()))

        // With a 400 px tall layout and a large upward scroll, the list reaches its top, where the
        // fragment must fetch older pages. The test then waits until the session holds every
        // message the backend has for stream 11, with the oldest first.
        StreamScreen.layOut(screen.list, 400)
        screen.list.scrollBy(0, -100_000)
        waitFor { SdkSession.sessionInfo.size == backend.messages(11).size }
        assertEquals(backend.messages(11).first(), SdkSession.sessionInfo.first().body)
    }

    @Test
    fun sendsATextMessage() {
        val screen = open(11)
        screen.send("Can I get a refill?")
        waitFor { SdkSession.sessionInfo.lastOrNull()?.body == "Can I get a refill?" }
        assertEquals("Can I get a refill?", backend.messages(11).last())
        assertTrue(screen.rowTexts().contains("Can I get a refill?"))
        // A successful send must also clear the input field.
        assertEquals("", screen.view<EditText>(R.id.et_message).text.toString())
    }

    @Test
    fun sendsAPictureTakenWithTheCamera() {
        val screen = open(11)
        val activity = screen.activity
        // With both permissions granted, the file button opens the chooser directly instead of
        // asking for permissions.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // FileProvider keeps each authority's roots in a static cache, which would still hold an earlier test's files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        screen.view<View>(R.id.btn_send_file).performClick()
        // Waits until the fragment has started the chooser for a result.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The camera intent is the first of the chooser's initial intents, and its EXTRA_OUTPUT
        // Uri names the file the fragment will read.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes a 40 by 30 JPEG under filesDir/images with that Uri's last path segment, doing
        // the camera app's part.
        File(File(activity.filesDir, "images"), output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val before = backend.messages(11).size

        // No data Intent is passed, so the fragment must take the picture from the file it named
        // in EXTRA_OUTPUT.
        screen.fragment.onActivityResult(1000, Activity.RESULT_OK, null)

        // Both conditions are required: the backend received one more message, and the session's
        // newest message carries an attachment.
        waitFor { backend.messages(11).size == before + 1 && SdkSession.sessionInfo.last().attachment != null }
        assertNotNull(SdkSession.sessionInfo.last().attachment?.url)
    }

    @Test
    fun aCareTeamMessageAndTypingArriveOverTheSocket() {
        val screen = open(11)
        // Lays out the list once before the typing event arrives.
        screen.rowTexts()
        backend.providerTyping(11)
        waitFor { screen.rowTexts().any { it.endsWith("is typing…") } }

        // A new message that can no longer be fetched is reported, and its error handled (on a device an
        // unhandled one ends the app).
        val unhandled = ArrayList<Throwable>()
        // Collects errors that reach RxJava's global handler while a message_id is pushed that the
        // backend cannot return.
        RxJavaPlugins.setErrorHandler { unhandled += it }
        try {
            val events = SdkSession.observeEvents().test()
            backend.hub.push(11, "message:added", mapOf("message_id" to 999_999, "author_id" to 101))
            waitFor { events.values().isNotEmpty() }
        } finally {
            // Restores the default handler so later tests are not affected.
            RxJavaPlugins.setErrorHandler(null)
        }
        // No OnErrorNotImplementedException may appear; one would mean the failed fetch had no
        // error handler.
        assertEquals(emptyList<Throwable>(), unhandled.filterIsInstance<OnErrorNotImplementedException>())

        backend.providerPost(11, "Your results are in.")
        waitFor { SdkSession.sessionInfo.lastOrNull()?.body == "Your results are in." }
        assertTrue(screen.rowTexts().contains("Your results are in."))
    }

    @Test
    fun aRecycledRowWithoutAPictureShowsNone() {
        // The SDK theme is applied so the row layouts can resolve their theme attributes when
        // inflated.
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext<Context>(), R.style.Theme_WelneVanSdk)
        val sender = MessageParticipant(id = "101", name = "Dr. Lee", type = UserType.Provider)
        val messages = arrayListOf(Message(sender = sender).apply { attachment = Attachment(url = "https://files.example/a.jpg") })
        val adapter = StreamEventAdapter(LayoutInflater.from(context), messages)
        // One holder is created for row 0's view type and then bound twice. This checks that a
        // reused holder hides the picture when the new message's attachment has no url.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        val image = (holder as AttachmentHolder).attachmentView()
        assertEquals(View.VISIBLE, image.visibility)

        messages[0] = Message(sender = sender).apply { attachment = Attachment() }
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.GONE, image.visibility)
    }

    @Test
    fun aStreamWithoutMessagesShowsItsWelcomeState() {
        val screen = open(13, rows = 1)
        // Stream 13 starts with no messages, so the empty-stream layout must become visible.
        waitFor { screen.view<View>(R.id.emptyStreamMessageLayout).visibility == View.VISIBLE }
    }

    @Test
    fun aFailedSendOffersResendAndAnOffHoursAnswerIsShown() {
        val screen = open(13, rows = 1)
        screen.send("Are you open?")
        // Stream 13's plan is off hours, so sending brings up a dialog whose text mentions service
        // hours.
        waitFor { screen.dialog()?.isShowing == true }
        assertTrue(screen.dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.contains("service hours"))
        screen.dialog()!!.dismiss()

        // Clearing the token makes the next send fail, which must offer Resend on the dialog's
        // negative button.
        SdkSession.tokenManager.clear(false)
        screen.send("Still there?")
        waitFor { screen.dialog()?.getButton(DialogInterface.BUTTON_NEGATIVE)?.text?.toString() == "Resend" }
        val resend = screen.dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE)
        // Restoring the token and ending off hours for plan 2 lets the resend reach the backend.
        SdkSession.tokenManager.setSessionToken(backend.accessToken())
        backend.setOffHours(2, false)
        try {
            resend.performClick()
            waitFor { backend.messages(13).lastOrNull() == "Still there?" }
        } finally {
            // Puts off hours back and removes stream 13's messages, since the welcome-state test
            // needs that stream empty.
            backend.setOffHours(2, true)
            backend.sync { backend.store.messages.values.removeIf { it.streamId == 13 } }
        }
    }

    @Test
    fun aVideoNowFrameAsksForTheCameraThenOpensTheVisit() {
        val screen = open(11)
        // Granting camera and audio lets accepting the visit open the video screen without a
        // permission prompt.
        shadowOf(screen.activity.application).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        // The first visit is declined with "Not now"; the next one replaces it.
        backend.startVideoVisit(11)
        waitFor { screen.dialog()?.isShowing == true }
        // The first visit is declined through the negative button, and the second is accepted
        // through the positive one.
        screen.dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        backend.startVideoVisit(11)
        waitFor { screen.dialog()?.isShowing == true }
        screen.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { shadowOf(screen.activity).peekNextStartedActivity()?.component?.className == VideoSessionActivity::class.java.name }
        val video = shadowOf(screen.activity).nextStartedActivity
        // The started VideoSessionActivity must carry a session id and token that the backend
        // accepts.
        assertTrue(backend.isValidVideoToken(video.getStringExtra("video_session_id")!!, video.getStringExtra("video_token")!!))
        // Waits a full second, then checks that no second activity was started, so the declined
        // visit does not open as well.
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
        assertNull(shadowOf(screen.activity).nextStartedActivity)
    }

    @Test
    fun aLocationChosenInTheStreamReachesTheProfile() {
        // Stream 21 (plan 1) asks for the location while no encounter is open.
        val screen = open(21)
        val ask = screen.view<View>(R.id.locationRequestOverlay)
        waitFor { ask.visibility == View.VISIBLE }
        val states = screen.activity.resources.getStringArray(R.array.ask_location_states)
        // Selects "CO" by its index in the ask_location_states array shown by the spinner.
        ask.findViewById<Spinner>(R.id.askLocationSpinner).setSelection(states.indexOf("CO"))
        try {
            ask.findViewById<View>(R.id.askLocationContinue).performClick()
            // Passes once the backend's user 1 has current_location "CO" and the overlay is
            // hidden; the finally block resets it to "CA".
            waitFor { backend.sync { backend.store.users[1]!!.fields["current_location"] } == "CO" && ask.visibility != View.VISIBLE }
        } finally {
            backend.sync { backend.store.users[1]!!.fields["current_location"] = "CA" }
        }
    }

    @Test
    fun leavesTheQueue() {
        // An encounter with no provider is opened before the screen, so stream 21 shows the queue
        // status action that leaves the queue.
        val encounterId = backend.openEncounter(21, providerId = null)
        val screen = open(21)
        val leave = screen.view<Button>(R.id.queueStatusAction)
        waitFor { leave.visibility == View.VISIBLE }
        leave.performClick()
        // Confirms the leave dialog; the backend must then mark the encounter "left".
        screen.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { backend.store.encounters[encounterId]?.status == "left" }
    }
}
