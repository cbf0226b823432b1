package com.alvavex.svenbenny.applib.services

import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.alvavex.svenbenny.mibkit.db.AppDatabase
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import io.reactivex.schedulers.Schedulers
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

    @get:Rule
    val tmp = TemporaryFolder()

    private var server: BackendServer? = null

    @After
    fun stop() {
        server?.stop()
        AppDatabase.destroyInstance()
    }

    @Test
    fun storedEventsArePushedToBackendAndDeleted() {
        server = AppHost.startBackend(tmp.newFolder("data"))
        val app = RuntimeEnvironment.getApplication()
        val appEvent = AppEvents()
        appEvent.analytics_event_id = "launch-1"
        val verticalEvent = VerticalEvents()
        PushEventInDB.getInstance().insertInDB(app, appEvent).get()
        PushEventInDB.getInstance().insertInDB(app, verticalEvent).get()

        val intent = Intent(app, AnalyticsDataPushService::class.java)
        AnalyticsDataPushService.enqueueWork(app, intent)
        AppHost.runJobIntentService(AnalyticsDataPushService::class.java, intent)

        val dao = AppDatabase.getAppDataBase(app).userDao()
        AppHost.idleUntil(15000) { server!!.received("events").isNotEmpty() && dao.fetchAllAppEvents().subscribeOn(Schedulers.io()).blockingGet().isEmpty() }
        val body = server!!.received("events")[0].get("body").toString()
        assertTrue(body, body.contains("app_events") && body.contains("launch-1") && body.contains("vertical_events"))
        assertEquals(0, dao.fetchAllAppEvents().subscribeOn(Schedulers.io()).blockingGet().size)
        assertEquals(0, dao.fetchAllVerticalEvents().subscribeOn(Schedulers.io()).blockingGet().size)

        // an event the backend refuses (here: unreachable) stays for a later push
        server!!.stop()
        server = null
        PushEventInDB.getInstance().insertInDB(app, AppEvents()).get()
        AppHost.runJobIntentService(AnalyticsDataPushService::class.java, intent)
        AppHost.idle(1500)
        assertEquals(1, dao.fetchAllAppEvents().subscribeOn(Schedulers.io()).blockingGet().size)
    }
}
