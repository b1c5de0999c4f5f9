package com.ralvolor.escapethetitanic

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Push notification side of the engine: the "new_levels" channel and the push token.
 */
object NotifyBridge {
    private const val CHANNEL_ID = "new_levels"
    private const val KEY_TOKEN = "push_token"

    /** Creates the channel that TitanicMessagingService posts on, named from the resources. */
    @JvmStatic
    fun createChannel(context: Context) {
        val channel = NotificationChannelCompat
            .Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(context.getString(R.string.notify_channel_name))
            .setDescription(context.getString(R.string.notify_channel_desc))
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    /** Keeps the latest token in the app's preferences and hands it to the engine, unless not ready. */
    @JvmStatic
    fun onNewToken(context: Context, token: String) {
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
            .edit().putString(KEY_TOKEN, token).apply()
        if (!NativeBridge.isReady()) return
        nativeOnNewToken(token)
    }

    @JvmStatic
    private external fun nativeOnNewToken(token: String)
}
