/*
 * Checks that the rate-review dialog appears on the second launch. The local backend's config sets
 * app_use_count to 2, with no event count and no minimum number of days. launch() sets up a new
 * activity and waits until the service holds the config and the AppRater instance belongs to that
 * activity, then advances time. The first launch leaves through a back press, and the second
 * launch must show the dialog.
 */
package com.alvavex.svenbenny.applib.apprater

import android.os.Looper
import android.widget.TextView
import backend.BackendServer
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testhost.AppHost
import java.io.File
import java.time.Duration

/** The rate-us dialog comes once the config's launch count is reached (here the second launch). */
@RunWith(RobolectricTestRunner::class)
class AppRaterTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun launch(): WhiteLabelActivity {
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java).setup().get()
        // the service marks the config received before its listeners (on OkHttp's thread when it comes after the
        // binding) hand it to the activity, whose rater then counts this launch
        AppHost.idleUntil(15000) { FulfillmentService.getService()?.isAppConfigReceived == true && AppRater.mInstance?.activity === activity && !activity.oncreateCalled }
        AppHost.idle(300)
        // Moves the main looper clock forward 2.5 s, so posted work due within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        return activity
    }

    /**
     * Only AlertDialogs count, so other dialogs that were shown do not affect the checks.
     */
    private fun rateDialogs() = ShadowDialog.getShownDialogs().filter { it is androidx.appcompat.app.AlertDialog }

    @Test
    fun rateDialogComesAtTheConfiguredLaunch() {
        val data = tmp.newFolder("backend")
        File(data, "config.json").writeText("""{"android_rate_review": {"enabled": true, "app_event_count": 0,
            "app_use_count": 2, "minimum_days": 0}}""")
        val server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
        try {
            val app = RuntimeEnvironment.getApplication()
            // A fresh process: no rater left from an earlier test's activity.
            AppRater.mInstance = null
            AppHost.bindServices(app)
            val first = launch()
            assertTrue(rateDialogs().isEmpty())
            // The back press leaves the first activity and ends that launch before the next one is
            // counted.
            first.onBackPressed()

            launch()
            // The most recent AlertDialog is the one shown at the second launch.
            val dialog = rateDialogs().last()
            assertTrue(dialog.isShowing)
            // The title must start with the rate_review_title string, and startsWith allows
            // further text after it.
            assertTrue(dialog.findViewById<TextView>(R.id.rate_review_title)!!.text.startsWith(app.getString(R.string.rate_review_title)))
        } finally {
            server.stop()
        }
    }
}
