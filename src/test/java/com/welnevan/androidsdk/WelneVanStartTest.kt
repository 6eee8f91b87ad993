/*
 * Exercises the SDK's start call against the backend from Backend.shared(). The tests cover token
 * checks, profile and customer loading, device registration, socket event delivery, reconnection,
 * history paging, recovery-certificate checks and analytics posting. Most tests call
 * startAndSubscribe first, then watch SdkSession's Rx streams with test observers and poll with
 * await, whose blocks answer null until the wanted state is reached. tearDown stops the SDK,
 * drains the main looper and clears SdkSession, in that order, so the next test begins with an
 * empty singleton.
 */
package com.welnevan.androidsdk

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.welnevan.android.await
import com.welnevan.androidsdk.coroutines.createCertApi
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.network.EventStreamInteractorImpl
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.androidsdk.session.events.SessionEvent
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionState
import com.welnevan.androidsdk.shared.certpinning.CertPinningHandler
import com.welnevan.androidsdk.shared.certpinning.SdkCertSharedPrefs
import com.welnevan.androidsdk.shared.certpinning.parseCertificate
import com.welnevan.androidsdk.shared.certpinning.verifySignature
import com.welnevan.androidsdk.shared.data.Analytics
import com.welnevan.backend.Backend
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import kotlinx.coroutines.runBlocking
import okhttp3.logging.HttpLoggingInterceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WelneVanStartTest {
    /**
     * Both values are set when the test instance is created, before any test method runs.
     */
    private val backend = Backend.shared()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        // Stopping comes first, so anything the stop queues on the main looper runs before the
        // session is cleared.
        WelneVan.stop()
        shadowOf(Looper.getMainLooper()).idle()
        SdkSession.clear()
    }


    private fun startAndSubscribe() {
        // The fourth argument is a device token, which the first test expects the backend to list.
        assertTrue(WelneVan.start(context, backend.sdkSecret, backend.accessToken(), "device-token-1"))
        // A true result from start is not enough: the setup is complete only once the backend
        // counts a subscriber under 11.
        await { backend.subscribers(11).takeIf { it > 0 } }
    }

    @Test
    fun startChecksTheTokenFetchesTheProfileAndDeliversSocketEvents() {
        // Subscribed before start, so no request event can be missed.
        val requests = SdkSession.observeRequests().test()
        startAndSubscribe()

        assertEquals(backend.apiRootUrl, SdkSession.apiRootUrl)
        // The profile fetched after start belongs to user id 1.
        assertEquals("1", await { SdkSession.currentUser }.id)
        await { SdkSession.customer }
        await { backend.devices(1).takeIf { "device-token-1" in it } }
        await { backend.subscribers(21).takeIf { it > 0 } }

        // A provider post on 11 must arrive as a MessageAdded request that carries the new
        // message's id and its author.
        val messageId = backend.providerPost(11, "Your results are in.")
        val added = await { requests.values().toList().filterIsInstance<SessionEvent.MessageAdded>().firstOrNull() }
        assertEquals("11", added.streamId)
        assertEquals(messageId.toString(), added.messageId)
        assertEquals(101, added.authorId)
    }

    @Test
    fun historyPagesEndWithANullCursor() {
        startAndSubscribe()
        // Selects stream 11 before the interactor loads any history.
        SdkSession.postMessageUpdate(SessionAction.SessionStreamRequest("11"))
        val interactor = EventStreamInteractorImpl()

        interactor.loadMessages()
        await { SdkSession.sessionInfo.cursor }
        // The first page holds 25 messages and leaves a cursor for the next page.
        assertEquals(25, SdkSession.sessionInfo.size)
        interactor.loadMoreMessages()
        // Waits until the session holds every backend message on 11; on the last page the cursor
        // must be null.
        await { SdkSession.sessionInfo.takeIf { it.size == backend.messages(11).size } }
        assertNull(SdkSession.sessionInfo.cursor)
    }

    @Test
    fun aTokenNotSignedWithTheSecretsKeyIsRejected() {
        val events = SdkSession.observeEvents().test()
        // A fresh 2048-bit RSA key, so the forged token carries valid claims but a signature that
        // the secret's key cannot verify.
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        val forged = Jwts.builder().setSubject("1").setExpiration(Date(System.currentTimeMillis() + 60_000))
            .claim("api_root_url", backend.apiRootUrl).claim("websocket_root_url", backend.websocketRootUrl)
            .claim("sdk_id", backend.sdkId).signWith(otherKey, SignatureAlgorithm.RS256).compact()

        // Start returns false, sets no API root and emits exactly one INVALID_JWT event.
        assertFalse(WelneVan.start(context, backend.sdkSecret, forged))
        assertNull(SdkSession.apiRootUrl)
        assertEquals(listOf(CirrusEvents.INVALID_JWT), events.values())
    }

    @Test
    fun closeCode4001IsAnAuthenticationFailure() {
        startAndSubscribe()
        val alerts = SdkSession.observeAlerts().test()
        val events = SdkSession.observeEvents().test()

        // Closes the socket under 1 with code 4001, which must become both an AuthError alert and
        // an AUTHENTICATION_ERROR event.
        backend.hub.disconnect(1, 4001, "unauthorized")

        await { alerts.values().toList().firstOrNull { it == SessionEvents.LoadingState.AuthError } }
        assertTrue(CirrusEvents.AUTHENTICATION_ERROR in events.values())
    }

    @Test
    fun anEventWithAnUnknownUserTypeIsSkippedAndLaterEventsStillArrive() {
        val requests = SdkSession.observeRequests().test()
        startAndSubscribe()

        // A typing event with an unrecognised user type must be dropped without stopping the
        // stream; the next post still arriving shows this.
        backend.hub.push(11, "message:typing", mapOf("name" to "Dr. Lee", "user_id" to 101, "user_type" to "Robot"))
        val messageId = backend.providerPost(11, "Still here.").toString()
        await { requests.values().toList().filterIsInstance<SessionEvent.MessageAdded>().firstOrNull { it.messageId == messageId } }
    }

    @Test
    fun aClosedSocketReconnectsAndSubscribesAgain() {
        startAndSubscribe()
        // Observed only after start, so the first Connection state seen is expected to be the
        // Disconnected that the close causes.
        val states = SdkSession.state.test()

        // 1001 is the WebSocket close code for going away, so this is an ordinary close frame
        // rather than an auth failure.
        backend.hub.disconnect(1, 1001, "going away")

        await { states.values().toList().firstOrNull { it == SessionState.Connection.Connected } }
        await { backend.subscribers(11).takeIf { it > 0 } }
        val seen = states.values().toList().filterIsInstance<SessionState.Connection>()
        assertEquals(SessionState.Connection.Disconnected, seen.first())
        assertTrue(seen.any { it is SessionState.Connection.Reconnecting })

        // A connection lost without a close frame (a dropped network) comes back too.
        val again = SdkSession.state.test()
        // A fresh observer is used so that the second reconnection is judged on its own states.
        backend.hub.drop(1)
        await { again.values().toList().firstOrNull { it == SessionState.Connection.Connected } }
        await { backend.subscribers(11).takeIf { it > 0 } }
    }

    @Test
    fun aRecoveryCertificateNotSignedByTheTrustedKeyIsRefused() = runBlocking {
        // Points recovery downloads at the backend's certificate files.
        WelneVan.recoveryCertUrl = backend.certBaseUrl
        val prefs = SdkCertSharedPrefs(context)
        val alerts = SdkSession.observeAlerts().test()

        // The refused certificate yields null, stores no pin and raises a session error alert.
        assertNull(CertPinningHandler(sharedPrefs = prefs, session = SdkSession).downloadRecoveryCertificate(false))
        assertEquals("", prefs.getPin())
        assertTrue(SessionEvents.SessionErrorState in alerts.values())

        // The same files pass the check against the key that did sign them.
        val api = createCertApi(HttpLoggingInterceptor())
        val cert = parseCertificate(api.getCertificate().body()!!)!!
        val signer = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(backend.recoveryPublicKeyBase64)))
        assertTrue(verifySignature(signer, api.getSignature().body()!!.byteStream(), cert))
    }

    @Test
    fun aTrackedAnalyticsEventIsPosted() {
        startAndSubscribe()
        SdkSession.addAlert(SessionEvents.TrackAnalyticsEventAction(Analytics.createAnalyticsEvent(
            Analytics.EVENT_INSTREAM_CLICK, clickType = Analytics.CLICK_TYPE_VERIFY_INSURANCE, streamId = "11")))

        // The last posted event with that name must carry the click metadata and user 1.
        val posted = await { backend.analyticsEvents().lastOrNull { it["event_name"] == Analytics.EVENT_INSTREAM_CLICK } }
        assertEquals(mapOf("click_type" to "verify_insurance", "stream_id" to "11"), posted["metadata"])
        assertEquals(1, posted["user_id"])
    }
}
