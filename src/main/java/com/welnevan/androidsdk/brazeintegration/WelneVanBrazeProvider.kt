package com.welnevan.androidsdk.brazeintegration

import android.content.Context

import androidx.annotation.Keep

import com.appboy.Appboy
import com.appboy.AppboyFirebaseMessagingService
import com.appboy.configuration.AppboyConfig
import com.welnevan.androidsdk.coroutines.hasText
import com.welnevan.androidsdk.session.SdkSession
import com.google.firebase.messaging.RemoteMessage

import timber.log.Timber

@Keep
object WelneVanBrazeProvider {
    /**
     * Configuration options used to configure Braze
     */
    var welneVanBrazeConfig: WelneVanBrazeConfig? = null

    /**
     * Initializes the Braze SDK
     */
    private fun initialize(context: Context) {
        // The property is read once so the whole block works on one snapshot, even if the config
        // is replaced meanwhile.
        val brazeConfig = welneVanBrazeConfig
        brazeConfig?.let {
            // Firebase registration is enabled and ADM registration disabled. Push deep links are
            // handled by Braze automatically.
            val appboyConfig = AppboyConfig.Builder()
                .setApiKey(it.apiKey)
                .setCustomEndpoint(it.urlEndpoint)
                .setIsFirebaseCloudMessagingRegistrationEnabled(true)
                .setFirebaseCloudMessagingSenderIdKey(it.senderId)
                .setAdmMessagingRegistrationEnabled(false)
                .setHandlePushDeepLinksAutomatically(true)
                .build()
            Appboy.configure(context, appboyConfig)

            Timber.d("Braze SDK initialized")

            // This runs after configure, so the user is set on the configured instance.
            setBrazeUserId(context)
        }
    }

    /**
     * Sets the Braze user ID to the ID of the current user
     *
     * @param context Application context needed for Braze
     */
    private fun setBrazeUserId(context: Context) {
        val userId = SdkSession.currentUserId
        if (userId.hasText()) {
            // changeUser is called only when the ID differs from Braze's current user, so repeated
            // starts keep the same user.
            if (userId != Appboy.getInstance(context).currentUser?.userId) {
                Appboy.getInstance(context).changeUser(userId)
                Timber.d("Changed Braze UserID: $userId")
            }
        } else {
            Timber.d("Failed to change Braze UserID")
        }
    }

    /**
     * Passes the RemoteMessage to Braze so that it handles the push notification.
     *
     * @param context Application context needed for Braze
     * @param remoteMessage RemoteMessage that is received from FirebaseMessagingService
     */
    fun createBrazePushNotification(context: Context, remoteMessage: RemoteMessage): Boolean {
        return AppboyFirebaseMessagingService.handleBrazeRemoteMessage(context, remoteMessage)
    }

    /**
     * Indicates whether the RemoteMessage data originated from Braze.
     *
     * @param remoteMessage RemoteMessage that is received from FirebaseMessagingService
     */
    fun isBrazePushNotification(remoteMessage: RemoteMessage): Boolean {
        return AppboyFirebaseMessagingService.isBrazePushNotification(remoteMessage)
    }

    /**
     * Start the BrazeProvider SDK
     *
     * @param context Application context needed for Braze
     */
    fun start(context: Context) {
        // Each required field is checked in turn. The first null or blank one stops start, so
        // initialize never runs with incomplete config.
        if (welneVanBrazeConfig == null) {
            Timber.d("BrazeOptions is null or blank. Braze will NOT be initialized.")
            return
        }
        if (welneVanBrazeConfig?.apiKey.isNullOrBlank()) {
            Timber.d("BrazeOptions.apiKey is null or blank. Braze will NOT be initialized")
            return
        }
        if (welneVanBrazeConfig?.urlEndpoint.isNullOrBlank()) {
            Timber.d("BrazeOptions.urlEndpoint is null or blank. Braze will NOT be initialized")
            return
        }
        if (welneVanBrazeConfig?.senderId.isNullOrBlank()) {
            Timber.d("BrazeOptions.senderId is null or blank. Braze will NOT be initialized")
            return
        }

        initialize(context)
    }
}
