/*
 * Runs TitanicMessagingService directly and checks the notifications it posts and its token
 * handling. A message with a title and a body becomes an auto-cancel notification on the
 * new_levels channel. Tapping it opens Main. Notifications are keyed by message id, so a repeated
 * id replaces its notification. Each token is written to the default preferences file, but it
 * reaches the engine only while NativeBridge is ready.
 */
package com.ralvolor.escapethetitanic

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mgr = app.getSystemService(NotificationManager::class.java)!!
    private val nm = shadowOf(mgr)

    private fun service() = Robolectric.buildService(TitanicMessagingService::class.java).create().get()

    private fun prefs() = app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE)

    @Test
    fun messageShowsTappableNotificationKeyedByMessageId() {
        val s = service()
        // The arguments are the message id, the title and the body.
        s.onMessageReceived(RemoteMessage("m1", "New levels", "Ten new levels"))
        val n = nm.allNotifications.single()
        assertEquals("new_levels", n.channelId)
        assertEquals(R.drawable.ic_stat_notify, n.smallIcon.resId)
        assertEquals("New levels", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Ten new levels", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The body is set as big text as well, so long text can expand.
        assertEquals("Ten new levels", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(Main::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // The same id m1 replaces the posted notification, and the count stays at one.
        s.onMessageReceived(RemoteMessage("m1", "Again", "Same id"))
        assertEquals("Again", nm.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        s.onMessageReceived(RemoteMessage("m2", "Other", "Other id"))
        assertEquals(2, nm.allNotifications.size)
    }

    @Test
    fun noPayloadOrNotificationsOffShowsNothing() {
        val s = service()
        // Without a title or a body, nothing is posted.
        s.onMessageReceived(RemoteMessage("m1", null, null))
        assertEquals(0, nm.allNotifications.size)
        // With notifications disabled for the app, nothing is posted either.
        nm.setNotificationsEnabled(false)
        s.onMessageReceived(RemoteMessage("m2", "t", "b"))
        assertEquals(0, nm.allNotifications.size)
    }

    @Test
    fun newTokenReachesEngineAndPrefsButIsDroppedBeforeReady() {
        EngineLog.mark()
        service().onNewToken("abc")
        assertEquals(listOf("nativeOnNewToken abc"), EngineLog.since())
        assertEquals("abc", prefs().getString("push_token", null))
        // After shutdown, onNewToken still saves the token but returns before calling
        // nativeOnNewToken.
        NativeBridge.shutdown()
        EngineLog.mark()
        service().onNewToken("def")
        assertEquals(emptyList<String>(), EngineLog.since())
        assertEquals("def", prefs().getString("push_token", null))
    }

    @Test
    fun channelCreatedAtStartWithResourceNames() {
        // The test creates no channel itself, so the channel must exist from the application's
        // start.
        val c = mgr.getNotificationChannel("new_levels")
        assertEquals(app.getString(R.string.notify_channel_name), c.name.toString())
        assertEquals(app.getString(R.string.notify_channel_desc), c.description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, c.importance)
    }
}
