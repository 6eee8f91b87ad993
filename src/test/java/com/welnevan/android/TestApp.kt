package com.welnevan.android

import android.content.pm.ProviderInfo
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.session.model.Action
import com.welnevan.stubs.keystore.AndroidKeyStoreProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * The app as the test device runs it: the device's key store is there, and the app session starts
 * as in a new process (robolectric.properties names this class).
 */
open class TestApp : WelneVanApplication() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        // The system starts the manifest's providers before onCreate; Robolectric does not.
        ProcessLifecycleOwnerInitializer().attachInfo(this, ProviderInfo())
        super.onCreate()
        AppSession.publishSessionEvent(Action.ClearSession)
        AppSession.setLockTimedOut(true)
    }
}

/** The app on a device whose build is signed with test keys, as a rooted one often is. */
class RootedTestApp : TestApp() {
    override fun onCreate() {
        ShadowBuild.setTags("test-keys")
        super.onCreate()
    }
}

/** Runs what the main thread has queued. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main thread until [condition] holds (work on other threads, such as calls to the backend, included). */
fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(10)
    }
}

/** Runs the main thread until [probe] gives a value, and returns it. */
fun <T : Any> await(timeoutMs: Long = 15000, probe: () -> T?): T {
    var value: T? = null
    waitFor(timeoutMs) { idle(); value = probe(); value != null }
    return value!!
}
