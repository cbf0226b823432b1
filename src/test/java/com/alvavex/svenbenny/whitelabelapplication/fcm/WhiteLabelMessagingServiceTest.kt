/*
 * Drives the app's push paths under Robolectric and checks the notifications they post and the
 * intents their taps carry. The first two tests hand messages straight to the messaging,
 * job-intent and listener services. They then read the shadow NotificationManager, taking each
 * notification's content PendingIntent and the intent saved inside it. The third test starts a
 * local backend from a copy of the stub catalogue, binds the app's services and launches
 * WhiteLabelActivity with such an intent: an issue link must open the preview dialog, and a
 * library link must bring the store screen back over another screen. The backend is kept in a
 * field so the After method can stop it whatever the test's outcome.
 */
package com.alvavex.svenbenny.whitelabelapplication.fcm

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.gcm.AppGcmListenerService
import com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelJobIntentService
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import testhost.AppHost
import java.io.File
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

    /**
     * Gives each test a fresh folder that is deleted afterwards, so the copied catalogue never
     * carries over between tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Stays null unless a test starts a backend; only the tap test does, so the After method must
     * allow null.
     */
    private var server: BackendServer? = null

    @After
    fun stop() {
        // The ?. skips the stop for tests that never started a backend.
        server?.stop()
    }

    @Test
    fun pushBecomesNotificationOpeningIssueOrLibrary() {
        // create() runs the service's onCreate, so messages reach a service in its started state.
        val service = Robolectric.buildService(WhiteLabelMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage("sender", mapOf("payload" to """{"issue": {"id": 42, "title": "Spring"}}""")))
        // This payload has a "message" but no issue, so its tap goes to the library link instead.
        service.onMessageReceived(RemoteMessage("sender", mapOf("payload" to """{"message": "Hello"}""")))
        // a data message without a payload object shows nothing
        service.onMessageReceived(RemoteMessage("sender", mapOf("other" to "x")))

        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Only the two messages with a payload post, giving 2. The reads below rely on index 0
        // being the issue notification and index 1 the message one.
        assertEquals(2, manager.size())
        // savedIntent is the Intent wrapped in the PendingIntent, the one a tap would send.
        val toIssue = shadowOf(manager.getNotification(0).contentIntent).savedIntent
        assertEquals("internal://issue/42", toIssue.dataString)
        assertEquals(WhiteLabelActivity::class.java.name, toIssue.component!!.className)
        // Marks the launch as coming from a notification; the tap test launches the activity with
        // this extra set to true.
        assertTrue(toIssue.getBooleanExtra("ISNOTIFICATIONCLICK", false))
        assertTrue(shadowOf(manager.getNotification(0)).contentText.toString().contains("Spring"))
        val toLibrary = shadowOf(manager.getNotification(1).contentIntent).savedIntent
        assertEquals("internal://library/open", toLibrary.dataString)
        // A plain message is shown unchanged as the text, with no prefix.
        assertEquals("Hello", shadowOf(manager.getNotification(1)).contentText.toString())
    }

    @Test
    fun gcmMessageBecomesNotificationOpeningIssue() {
        val app = RuntimeEnvironment.getApplication()
        // The app's NotificationManager shadow collects every notification the services below
        // post.
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // the job-intent service gets the GCM bundle, whose payload is a JSON string
        AppHost.runJobIntentService(WhiteLabelJobIntentService::class.java,
                Intent().putExtra("payload", """{"issue": {"id": 7, "title": "Autumn"}}"""))
        val toIssue = shadowOf(manager.getNotification(0).contentIntent).savedIntent
        assertEquals("internal://issue/7", toIssue.dataString)
        assertEquals(WhiteLabelActivity::class.java.name, toIssue.component!!.className)
        // The issue's title is shown after a fixed "New issue: " prefix.
        assertEquals("New issue: Autumn", shadowOf(manager.getNotification(0)).contentText.toString())
        // the listener service shows a bundle's plain "message"
        Robolectric.buildService(AppGcmListenerService::class.java).create().get()
                .onMessageReceived("sender", Bundle().apply { putString("message", "Hi") })
        // The assertion expects the listener's notification at index 0, the slot the job-intent
        // notification was read from above.
        assertEquals("Hi", shadowOf(manager.getNotification(0)).contentText.toString())
    }

    @Test
    fun notificationTapOpensIssuePreviewOrLibrary() {
        val data = tmp.newFolder("catalogue")
        // Copies the stub catalogue into the temp folder, so the backend serves a copy and the
        // checked-in stubs stay untouched.
        File("stubs/backend/catalogue").copyRecursively(data)
        server = AppHost.startBackend(data)
        val app = RuntimeEnvironment.getApplication()
        // Services are bound before the launch, so the activity finds them while it starts.
        AppHost.bindServices(app)
        val open = Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/102"), app, WhiteLabelActivity::class.java)
                .putExtra("ISNOTIFICATIONCLICK", true)
        // setup() takes the activity through create, start and resume with the issue intent as its
        // launch intent.
        val controller = Robolectric.buildActivity(WhiteLabelActivity::class.java, open).setup()
        val activity = controller.get()
        val fragments = activity.supportFragmentManager
        // Polls for up to 15000 ms, because the preview appears only after the catalogue has
        // loaded.
        AppHost.idleUntil(15000) { fragments.findFragmentByTag("preview") != null }
        val preview = fragments.findFragmentByTag("preview") as androidx.fragment.app.DialogFragment
        // The preview is focused on product 102, the id from the issue link.
        assertEquals(102L, preview.requireArguments().getLong("focused_product_id"))

        preview.dismiss()
        // Switches to About first, so the library link below must change which screen is visible.
        EventBus.getDefault().post(SwitchFragmentEvent(activity.getString(R.string.about_title)))
        AppHost.idle(300)
        // newIntent hands the link to the running activity, the way a tap arrives while the app is
        // already open.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("internal://library/open"), app, WhiteLabelActivity::class.java))
        AppHost.idle(300)
        assertTrue(fragments.findFragmentByTag(activity.getString(R.string.issues_title))!!.isVisible)
        // The About screen is hidden but still tagged, so the !! holds.
        assertTrue(!fragments.findFragmentByTag(activity.getString(R.string.about_title))!!.isVisible)
    }
}
