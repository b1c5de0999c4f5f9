package com.ralvolor.escapethetitanic

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// FCM push receiver: shows incoming notification messages on the "new_levels" channel.
class TitanicMessagingService : FirebaseMessagingService() {

    // Messages without a notification payload are ignored.
    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification ?: return

        // Returns before building anything when the user has turned notifications off.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return

        val launch = Intent(this, Main::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        // Request code 0 means every notification shares one PendingIntent; FLAG_UPDATE_CURRENT
        // refreshes it in place. Android 12 and later require a mutability flag.
        val tap = PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val preview = NotificationCompat
            .Builder(this, "new_levels")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(0xFF1B3A5C.toInt())
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()

        // The message id keys the notification so a repeated message replaces
        // the earlier one instead of showing twice.
        try {
            // Messages without an id all fall back to id 1, so each one replaces the previous
            // id-less notification.
            NotificationManagerCompat.from(this)
                .notify(message.messageId?.hashCode() ?: 1, preview)
        } catch (e: SecurityException) {
            // Thrown when the notification permission is not granted.
            Log.w(TAG, "notification not allowed")
        }
    }

    // Called when Firebase rotates the device's registration token.
    override fun onNewToken(token: String) {
        Log.i(TAG, "FCM token refreshed")
        NotifyBridge.onNewToken(applicationContext, token)
    }

    companion object {
        private const val TAG = "EscapeTitanicFcm"
    }
}
