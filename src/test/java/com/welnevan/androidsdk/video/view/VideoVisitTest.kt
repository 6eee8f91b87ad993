/*
 * Runs video visits end to end against Backend.shared() and the com.opentok.android VideoService.
 * The SDK creates a video session for stream 11, and VideoSessionActivity opens with its id, token
 * and key. A provider then joins and publishes, and the call ends. startSdk and stopSdk bracket
 * each test by counting the backend's subscribers of stream 11, so a test starts only after the
 * SDK's socket adds one and ends only after it is gone. Each await block gives null until its
 * condition holds.
 */
package com.welnevan.androidsdk.video.view

import android.app.Application
import android.view.View
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.opentok.android.VideoService
import com.welnevan.android.await
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.data.VideoSession
import com.welnevan.androidsdk.network.EventStreamInteractorImpl
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoVisitTest {
    private val backend = Backend.shared()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /** Sockets that earlier test classes left open on the shared backend. */
    private var others = 0

    @Before
    fun startSdk() {
        // Counted before start, so the wait below can tell the SDK's own socket from sockets that
        // are already open.
        others = backend.subscribers(11)
        assertTrue(WelneVan.start(app, backend.sdkSecret, backend.accessToken(), "device-video"))
        // Both must hold, a new subscriber on the backend and an open socket in the session,
        // before a video session is requested.
        await { backend.subscribers(11).takeIf { it > others && SdkSession.isSocketOpen() } }
    }

    @After
    fun stopSdk() {
        WelneVan.stop()
        SdkSession.clear()
        // Waiting until the count is back down to others keeps this test's socket out of the next
        // test's count.
        await { backend.subscribers(11).takeIf { it <= others } }
    }


    /** POST streams/11/video_sessions through the SDK's interactor. */
    private fun createVideoSession(): VideoSession {
        // test() records the emitted values, and the !! fails if the interactor returns nothing.
        val created = EventStreamInteractorImpl(SdkSession).getVideoSession("11")!!.test()
        return await { created.values().firstOrNull() }
    }

    /** Opens the screen VideoSessionActivity.start asked for, as Android would. */
    private fun open(video: VideoSession): VideoSessionActivity {
        // start only asks for the screen through the application context. Robolectric queues that
        // intent instead of launching it, so the test builds the activity from it.
        VideoSessionActivity.start(app, video.sessionId!!, video.token!!, video.apiKey!!)
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(VideoSessionActivity::class.java, intent).setup().get()
    }

    /** Connected and publishing, then the provider's stream arrives and plays, then the patient ends the call. */
    private fun visit(screen: VideoSessionActivity, sessionId: String) {
        // One child in the local container means the patient is connected and publishing.
        await { screen.findViewById<FrameLayout>(R.id.video_local_container).takeIf { it.childCount == 1 } }
        // A second participant named provider joins the same session and publishes. The test then
        // waits for the remote view.
        VideoService.join(sessionId, "provider").publish()
        await { screen.findViewById<FrameLayout>(R.id.video_remote_container).takeIf { it.childCount == 1 } }
        // With the remote stream playing, the status view is gone.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.video_status).visibility)
        screen.findViewById<View>(R.id.video_end_call).performClick()
        await { screen.takeIf { it.isFinishing } }
    }

    @Test
    fun aVisitStartedFromTheStreamConnectsPlaysTheProviderAndEnds() {
        val video = createVideoSession()
        // The returned key must equal the backend's, and the token must be valid for that session
        // as the backend checks it.
        assertEquals(backend.openTokApiKey, video.apiKey)
        assertTrue(backend.isValidVideoToken(video.sessionId!!, video.token!!))
        visit(open(video), video.sessionId!!)
    }

    @Test
    fun aRefusedTokenOrTheProviderLeavingEndsTheCall() {
        val first = createVideoSession()
        val second = createVideoSession()

        // The second session's token with the first session's id does not match, so the screen
        // shows a toast and finishes.
        val refused = open(VideoSession(first.sessionId, second.token, first.apiKey))
        await { refused.takeIf { it.isFinishing } }
        assertEquals("Cannot connect: AuthorizationFailure", ShadowToast.getTextOfLatestToast())

        val screen = open(second)
        await { screen.findViewById<FrameLayout>(R.id.video_local_container).takeIf { it.childCount == 1 } }
        val provider = VideoService.join(second.sessionId!!, "provider")
        provider.publish()
        await { screen.findViewById<FrameLayout>(R.id.video_remote_container).takeIf { it.childCount == 1 } }
        // The provider leaving ends the call on the patient's side, with its own toast.
        provider.leave()
        await { screen.takeIf { it.isFinishing } }
        assertEquals("Provider ended video call", ShadowToast.getTextOfLatestToast())
    }
}
