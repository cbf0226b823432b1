package com.alvavex.svenbenny.whitelabelapplication.fcm

import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A push message becomes a notification whose tap opens the issue, or the library without one. */
@RunWith(RobolectricTestRunner::class)
class WhiteLabelMessagingServiceTest {

    @Test
    fun pushBecomesNotificationOpeningIssueOrLibrary() {
        val service = Robolectric.buildService(WhiteLabelMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage("sender", mapOf("payload" to """{"issue": {"id": 42, "title": "Spring"}}""")))
        service.onMessageReceived(RemoteMessage("sender", mapOf("payload" to """{"message": "Hello"}""")))
        // a data message without a payload object shows nothing
        service.onMessageReceived(RemoteMessage("sender", mapOf("other" to "x")))

        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(2, manager.size())
        val toIssue = shadowOf(manager.getNotification(0).contentIntent).savedIntent
        assertEquals("internal://issue/42", toIssue.dataString)
        assertEquals(WhiteLabelActivity::class.java.name, toIssue.component!!.className)
        assertTrue(toIssue.getBooleanExtra("ISNOTIFICATIONCLICK", false))
        assertTrue(shadowOf(manager.getNotification(0)).contentText.toString().contains("Spring"))
        val toLibrary = shadowOf(manager.getNotification(1).contentIntent).savedIntent
        assertEquals("internal://library/open", toLibrary.dataString)
        assertEquals("Hello", shadowOf(manager.getNotification(1)).contentText.toString())
    }
}
