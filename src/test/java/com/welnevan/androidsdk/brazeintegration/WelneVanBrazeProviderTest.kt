/*
 * Checks three things about the push-service provider: that start applies the host's
 * WelneVanBrazeConfig to the Appboy instance, that a blank API key leaves it unconfigured, and
 * that the app's lifecycle listener opens and closes a session as a screen starts and stops.
 */
package com.welnevan.androidsdk.brazeintegration

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.appboy.Appboy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelneVanBrazeProviderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun startConfiguresThePushServiceWithTheHostsConfiguration() {
        // The config is a static setting that start reads, so it is assigned first.
        WelneVanBrazeProvider.welneVanBrazeConfig = WelneVanBrazeConfig("api-key-1", "sdk.braze.example", "sender-9")
        WelneVanBrazeProvider.start(context)

        val config = Appboy.getInstance(context).configuration!!
        assertEquals("api-key-1", config.apiKey)
        assertEquals("sdk.braze.example", config.customEndpoint)
        assertEquals("sender-9", config.firebaseCloudMessagingSenderIdKey)
        // Firebase messaging registration is switched on and ADM registration off.
        assertEquals(true, config.isFirebaseCloudMessagingRegistrationEnabled)
        assertEquals(false, config.isAdmMessagingRegistrationEnabled)
    }

    @Test
    fun startWithAMissingKeyLeavesThePushServiceUnconfigured() {
        // A whitespace-only key counts as missing. The check is that this endpoint was not
        // applied, which holds whatever an earlier test configured.
        WelneVanBrazeProvider.welneVanBrazeConfig = WelneVanBrazeConfig(" ", "missing-key.braze.example", "sender-9")
        WelneVanBrazeProvider.start(context)

        assertNotEquals("missing-key.braze.example", Appboy.getInstance(context).configuration?.customEndpoint)
    }

    @Test
    fun theAppsListenerHoldsASessionWhileAScreenIsStarted() {
        // setup runs create, start and resume; the session is keyed by class name and is open
        // while the activity is started and gone after stop.
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(Activity::class.java.name in Appboy.getInstance(context).openSessions)
        screen.stop()
        assertFalse(Activity::class.java.name in Appboy.getInstance(context).openSessions)
    }
}
