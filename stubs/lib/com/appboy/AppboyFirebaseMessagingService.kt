// Stand-in for the Braze (Appboy) SDK's push handling (com.appboy.AppboyFirebaseMessagingService): a Braze push
// carries "_ab" = "true" in its data; handling one posts its title ("t") and alert ("a") as a notification.
package com.appboy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage

class AppboyFirebaseMessagingService {
    companion object {
        private const val CHANNEL_ID = "com_appboy_default_notification_channel"

        @JvmStatic
        fun isBrazePushNotification(remoteMessage: RemoteMessage): Boolean =
            remoteMessage.data["_ab"] == "true"

        @JvmStatic
        fun handleBrazeRemoteMessage(context: Context, remoteMessage: RemoteMessage): Boolean {
            if (!isBrazePushNotification(remoteMessage)) return false
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Braze", NotificationManager.IMPORTANCE_DEFAULT))
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(remoteMessage.data["t"])
                .setContentText(remoteMessage.data["a"])
                .build()
            manager.notify(remoteMessage.messageId.hashCode(), notification)
            return true
        }
    }
}
