/*
 * Helpers that let a Robolectric test play the host's side by hand. They register real binders for
 * the app's bound services, fetch queued downloads over HTTP, run JobIntentService work on a
 * thread, start the backend server and tap views with touch events. Most of them end by idling the
 * main looper, because the shadows here post their callbacks to it; idle and idleUntil are the
 * loops the others build on. When PendingDownloadManager is installed as the DownloadManager
 * shadow, new requests read as pending until completeDownloads fetches them.
 */
package testhost

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Does the host's part that Robolectric leaves out: bound services really bind. */
object AppHost {
    private val boundServices = listOf<Class<out Service>>(
        com.alvavex.svenbenny.serviceplus.FulfillmentService::class.java,
        com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService::class.java,
        com.alvavex.svenbenny.applib.services.FavoritesService::class.java,
        com.alvavex.svenbenny.googlebilling.GoogleBillingService::class.java)

    /**
     * Call this before app code binds, so each bind finds its binder already registered. The
     * services only go through create(): onStartCommand is never called and they are not
     * destroyed.
     */
    fun bindServices(app: Application) {
        // As on a device, unbinding doesn't call onServiceDisconnected (only a crashed service does).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        for (cls in boundServices) {
            val intent = Intent(app, cls)
            val binder = Robolectric.buildService(cls, intent).create().get().onBind(intent)
            // The same intent builds the service and keys the registration, so a later bindService
            // with a matching intent hands the app this binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), binder)
        }
    }

    /**
     * Waits on the wall clock, not Robolectric's clock. Every 20 ms the main looper runs what is
     * due, and the sleep lets background threads progress and post more. For millis <= 0 it
     * returns at once.
     */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The system DownloadManager's part: fetches each pending request's URL into its destination,
     * marks it successful and sends ACTION_DOWNLOAD_COMPLETE. Returns how many were fetched.
     */
    fun completeDownloads(app: Application): Int {
        val manager = app.getSystemService(DownloadManager::class.java)
        val shadow = shadowOf(manager)
        val ids = ArrayList<Long>()
        // All ids are read and the cursor is closed before any fetch, so the loop below works on a
        // fixed list.
        manager.query(DownloadManager.Query()).use { c -> while (c.moveToNext()) ids.add(c.getLong(c.getColumnIndex("_id"))) }
        var done = 0
        for (id in ids) {
            // A request removed since the query gives null and is skipped.
            val request = shadow.getRequest(id) ?: continue
            val req = shadowOf(request)
            // Finished requests are skipped, so a second call fetches only requests enqueued since
            // the first.
            if (req.status == DownloadManager.STATUS_SUCCESSFUL || req.status == DownloadManager.STATUS_FAILED) continue
            val connection = URL(req.uri.toString()).openConnection() as HttpURLConnection
            for (header in req.requestHeaders) connection.setRequestProperty(header.first, header.second)
            // Integer division picks the status class: 200 or 206 gives 2 and succeeds, while 404
            // gives 4 and fails. A failed request writes no file.
            if (connection.responseCode / 100 != 2) {
                req.status = DownloadManager.STATUS_FAILED
            } else {
                // The destination must carry a path, or !! throws. Parent folders are created so
                // that a fresh test folder works.
                val file = File(req.destination.path!!)
                file.parentFile?.mkdirs()
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                // Both size columns get the file length, so readers see the download as whole,
                // e.g. 1048576 of 1048576 bytes.
                req.totalSize = file.length()
                req.bytesSoFar = file.length()
                req.status = DownloadManager.STATUS_SUCCESSFUL
            }
            connection.disconnect()
            // The broadcast is sent for failures too, so receivers must read the status. done
            // counts failed requests as well as fetched ones.
            app.sendBroadcast(android.content.Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            done++
        }
        return done
    }

    /** Runs until condition holds (or millis pass), idling the main looper meanwhile. */
    fun idleUntil(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        // The condition is checked before every idle, so one that already holds returns without
        // running the looper. On timeout this just returns, and the caller must check again.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Does what the JobScheduler does with enqueued JobIntentService work: creates the service and hands it the
     * intent on a worker thread, idling the main looper until the work returns.
     */
    fun <T : androidx.core.app.JobIntentService> runJobIntentService(cls: Class<T>, intent: Intent): T {
        val service = Robolectric.buildService(cls, intent).create().get()
        // onHandleWork is protected and abstract in JobIntentService; invoking it on service still
        // runs cls's override.
        val handle = androidx.core.app.JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        handle.isAccessible = true
        var failure: Throwable? = null
        // invoke wraps an error thrown by the work in InvocationTargetException, so failure holds
        // that wrapper with the real error as its cause.
        val worker = Thread { try { handle.invoke(service, intent) } catch (e: Throwable) { failure = e } }
        worker.start()
        // The worker's end, seen through isAlive, happens-before the read of failure, so its write
        // is visible after the loop. Work still running after 30 s keeps running, and the service
        // is returned anyway.
        idleUntil(30000) { !worker.isAlive }
        failure?.let { throw it }
        return service
    }

    /** Starts the backend replacement, waiting while another run still holds its port. */
    fun startBackend(dataDir: java.io.File): backend.BackendServer {
        val end = System.currentTimeMillis() + 60000
        while (true) {
            try {
                // A busy DEFAULT_PORT is retried every 200 ms for up to 60 s, then the
                // BindException is rethrown; other start failures are not retried.
                return backend.BackendServer.start(backend.BackendServer.DEFAULT_PORT, dataDir)
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    /** The view with [id] inside the smallest part of [view] whose product title reads [title]. */
    fun inItem(view: View, title: String, id: Int): View? {
        // A view that is not a group, even the title TextView itself, never matches.
        if (view !is ViewGroup) return null
        // Children are searched first, so the innermost group holding the title wins over the
        // lists around it. A matching group that lacks id gives null, and the search goes on in
        // its siblings and parents.
        for (i in 0 until view.childCount) inItem(view.getChildAt(i), title, id)?.let { return it }
        return if (view.findViewById<TextView>(R.id.product_title)?.text?.toString() == title) view.findViewById(id) else null
    }

    /** Taps the screen at the middle of [view]: the window hands the touch to whatever is shown there. */
    fun tap(activity: Activity, view: View) {
        // Window coordinates fit the decor view. For example, a 200×80 view at (40, 300) is tapped
        // at (140, 340).
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        // DOWN and UP share one time, a zero-length press that is read as a click and not a long
        // press.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        // A view performs its click through a runnable it posts after UP, so the looper is idled
        // to run it and whatever it starts.
        idle(200)
    }

    /** FileProvider keeps its roots per process; a test's app has folders of its own, as a fresh process would. */
    fun clearFileProviderRoots() {
        // Once sCache is emptied, the next FileProvider lookup rebuilds its roots from the current
        // app's folders. Call this before the test's app uses the provider.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }
}

/**
 * The system DownloadManager reports a request it has just taken as pending until it is fetched;
 * Robolectric's leaves the status 0, which the app reads as finished.
 */
@org.robolectric.annotation.Implements(DownloadManager::class)
class PendingDownloadManager : org.robolectric.shadows.ShadowDownloadManager() {
    @org.robolectric.annotation.Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        // super assigns the id and stores the request; only then is the stored request's status
        // changed.
        val id = super.enqueue(request)
        shadowOf(request).status = DownloadManager.STATUS_PENDING
        return id
    }

    /** Removing a download also deletes what it has fetched so far. */
    @org.robolectric.annotation.Implementation
    override fun remove(vararg ids: Long): Int {
        // Files are deleted before super.remove, because after that getRequest gives null. Ids
        // with no request are skipped, and deleting a file that was never fetched just returns
        // false.
        for (id in ids) getRequest(id)?.let { File(shadowOf(it).destination.path!!).delete() }
        return super.remove(*ids)
    }
}
