/*
 * Drives the analytics push end to end under Robolectric against a local backend. The first test
 * stores one app event and one vertical event through PushEventInDB and runs
 * AnalyticsDataPushService. It then polls until the backend has an events request and both tables
 * are empty. After that it stops the backend and checks that a new event survives a push. The
 * second test registers a collecting AnalyticsHandler, lets IssueManager load a one-issue library,
 * starts that issue's download, and checks that both the handler and the issue-events table saw
 * it. The teardown resets the shared server field and the database singleton.
 */
package com.alvavex.svenbenny.applib.services

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.alvavex.svenbenny.mibkit.db.AppDatabase
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testhost.AppHost

/** Events stored through PushEventInDB reach the backend's events route and then leave the database. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsDataPushServiceTest {

    /**
     * A fresh folder per test holds the data files handed to the backend, so each test starts from
     * its own library.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Nullable because the first test stops and clears it partway through; the teardown then has
     * nothing to stop.
     */
    private var server: BackendServer? = null

    @After
    fun stop() {
        // @After runs even after a failed assertion, so the backend is stopped and the database
        // singleton reset before the next test.
        server?.stop()
        AppDatabase.destroyInstance()
    }

    @Test
    fun storedEventsArePushedToBackendAndDeleted() {
        server = AppHost.startBackend(tmp.newFolder("data"))
        val app = RuntimeEnvironment.getApplication()
        val appEvent = AppEvents()
        // A recognisable id that is looked for later in the pushed request body.
        appEvent.analytics_event_id = "launch-1"
        val verticalEvent = VerticalEvents()
        // get() waits for the insert, so both rows exist before the push service runs.
        PushEventInDB.getInstance().insertInDB(app, appEvent).get()
        PushEventInDB.getInstance().insertInDB(app, verticalEvent).get()

        val intent = Intent(app, AnalyticsDataPushService::class.java)
        // enqueueWork only queues the work; the AppHost call on the next line is what runs the
        // service inside this test.
        AnalyticsDataPushService.enqueueWork(app, intent)
        AppHost.runJobIntentService(AnalyticsDataPushService::class.java, intent)

        val dao = AppDatabase.getAppDataBase(app).userDao()
        // Polls for up to 15000 ms. All three conditions must hold because the request can arrive
        // before the rows are deleted. The DAO queries run on the io scheduler and block for their
        // result.
        AppHost.idleUntil(15000) { server!!.received("events").isNotEmpty() && dao.fetchAllAppEvents().subscribeOn(Schedulers.io()).blockingGet().isEmpty() && dao.fetchAllVerticalEvents().subscribeOn(Schedulers.io()).blockingGet().isEmpty() }
        // The first recorded events request; its body is read as text for the substring checks.
        val body = server!!.received("events")[0].get("body").toString()
        assertTrue(body, body.contains("app_events") && body.contains("launch-1") && body.contains("vertical_events"))
        assertEquals(0, dao.fetchAllAppEvents().subscribeOn(Schedulers.io()).blockingGet().size)
        assertEquals(0, dao.fetchAllVerticalEvents().subscribeOn(Schedulers.io()).blockingGet().size)

        // an event the backend refuses (here: unreachable) stays for a later push
        server!!.stop()
        // Cleared so the teardown does not try to stop it a second time.
        server = null
        // A new event with no id, inserted after the backend is gone.
        PushEventInDB.getInstance().insertInDB(app, AppEvents()).get()
        AppHost.runJobIntentService(AnalyticsDataPushService::class.java, intent)
        // There is no condition to wait for, so it idles a fixed 1500 ms to let the failing push
        // run before the rows are counted.
        AppHost.idle(1500)
        // Exactly one row remains: the push that could not reach the backend left the new event in
        // place.
        assertEquals(1, dao.fetchAllAppEvents().subscribeOn(Schedulers.io()).blockingGet().size)
    }

    @Test
    fun issueDownloadStartReachesHandlersAndEventStore() {
        val data = tmp.newFolder("data")
        // A one-issue library. Issue 1 is free with mib_id 3, so the checks below expect "3" as
        // the event's issue parameter and "1" as the stored product id.
        File(data, "issues.json").writeText("""[{"id": 1, "title": "Free", "content_type": "mib", "mib_id": 3, "free": true, "product_identifiers": {"google": "issue_1"}}]""")
        server = AppHost.startBackend(data)
        val app = RuntimeEnvironment.getApplication()
        // A thread-safe list, because the handler may be called from a thread other than the
        // test's.
        val events = CopyOnWriteArrayList<AnalyticsEvent>()
        // Only handleEvent records anything; the activity callbacks are required by the interface
        // and do nothing.
        AnalyticsManager.instance!!.addHandler(object : AnalyticsHandler {
            override fun handleEvent(event: AnalyticsEvent) { events.add(event) }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        AppHost.bindServices(app)
        val manager = IssueManager.getInstance()!!
        manager.init(app)
        manager.onStart()
        // Waits until issue 1 is entitled and the download service is bound before startDownload
        // is called.
        AppHost.idleUntil(15000) { manager.productList.getProductItem(1, 0)?.isEntitled == true && manager.mDownloadService != null }
        manager.startDownload(manager.productList.getProductItem(1, 0)!!)

        val dao = AppDatabase.getAppDataBase(app).userDao()
        AppHost.idleUntil(10000) { events.isNotEmpty() && dao.fetchAllIssueEvents().subscribeOn(Schedulers.io()).blockingGet().isNotEmpty() }
        // Released before the checks, which only read the recorded event and the stored row.
        manager.destroy()
        assertEquals("Issue Download Started", events[0].mEventDescription)
        assertEquals("3", events[0].mParameters["issue"])
        val stored = dao.fetchAllIssueEvents().subscribeOn(Schedulers.io()).blockingGet()[0]
        // The expected id is looked up by event name, so the check follows AlvaVexAnalyticsEvents'
        // table instead of a fixed value.
        assertEquals(AlvaVexAnalyticsEvents().getEventId("Free issue download start"), stored.analytics_event_id)
        assertEquals("1", stored.product_id)
    }
}
