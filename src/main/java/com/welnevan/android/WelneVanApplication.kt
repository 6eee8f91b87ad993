package com.welnevan.android

import android.app.Application
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.debug.DebugSettings
import com.welnevan.android.network.ApiConfig
import com.welnevan.android.session.JwtSigner
import com.welnevan.android.session.PasscodeSessionStore
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.brazeintegration.WelneVanBrazeLifecycleCallbackListener
import timber.log.Timber
import java.io.File

/**
 * Sets up the app session: logging, debug settings, the passcode store and the 20 s lock-out
 * on the process lifecycle; the rooted-device flag; the SDK's settings from the app's; Braze sessions per started screen.
 */
open class WelneVanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        val debugSettings = DebugSettings(this)
        AppSession.setDebugSettings(debugSettings)
        ApiConfig.settings = debugSettings
        JwtSigner.sdkSecret = getString(R.string.sdk_secret)
        WelneVan.recoveryCertUrl = getString(R.string.recovery_cert_url)
        WelneVan.enableDebugLogging = debugSettings.isLoggingEnabled()
        AppSession.setPasscodeStore(PasscodeSessionStore(this, AppSession))
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppSession)
        AppSession.setRooted(isDeviceRooted())
        registerActivityLifecycleCallbacks(WelneVanBrazeLifecycleCallbackListener(true, true, emptySet(), emptySet()))
    }

    /** A build signed with test keys, or an `su` binary in the usual system folders. */
    private fun isDeviceRooted(): Boolean = Build.TAGS?.contains("test-keys") == true ||
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() }
}
