/*
 * Tests session-level helpers against the SdkSession singleton: how logError maps a failure to a
 * session event or alert, and how isOtherUsersStream decides a stream and the patient-type
 * analytics value that depends on it.
 */
package com.welnevan.androidsdk.coroutines

import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.shared.data.Analytics
import com.welnevan.androidsdk.shared.data.UserProfile
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import javax.net.ssl.SSLPeerUnverifiedException

class SessionHelpersTest {

    /**
     * Builds a Retrofit HttpException with the given status code and an empty JSON body.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, "{}".toResponseBody()))

    @Test
    fun logErrorTellsTheSessionTheKindOfFailure() {
        val events = SdkSession.observeEvents().test()
        val alerts = SdkSession.observeAlerts().test()
        logError("Test", http(403), SdkSession)
        logError("Test", http(500), SdkSession)
        logError("Test", http(400), SdkSession)
        logError("Test", IllegalStateException("x"), SdkSession)
        logError("Test", SSLPeerUnverifiedException("pin"), SdkSession)
        // 403 maps to authentication, 500 to connection, and both 400 and a non-HTTP exception to
        // unknown; the pinning failure adds no event and raises the single SSL alert instead.
        events.assertValues(CirrusEvents.AUTHENTICATION_ERROR, CirrusEvents.CONNECTION_ERROR, CirrusEvents.UNKNOWN_ERROR, CirrusEvents.UNKNOWN_ERROR)
        alerts.assertValue(SessionEvents.SslErrorAction)
        // Disposed so the observers do not outlive this test on the shared session.
        events.dispose()
        alerts.dispose()
    }

    @Test
    fun otherUsersStreamIsADependentsStream() {
        val session = SdkSession
        try {
            // The signed-in user is 1, so a stream whose patient is 1 is the user's own stream.
            session.setUserProfile(UserProfile().apply { id = "1" }, null)
            assertFalse(Stream(id = "10", patient = Dependent(id = "1")).isOtherUsersStream(session))
            val dependentsStream = Stream(id = "11", patient = Dependent(id = "2"))
            assertTrue(dependentsStream.isOtherUsersStream(session))
            session.setStream(dependentsStream)
            // With a dependent's stream selected, the analytics patient type is reported as
            // "dependent".
            assertEquals("dependent", Analytics.getPatientType(session))
        } finally {
            // Reset in finally, so the singleton does not carry this user or stream into other
            // tests, even after a failed assertion.
            session.setUserProfile(null, null)
            session.setStream(null)
        }
    }
}
