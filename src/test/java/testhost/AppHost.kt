package testhost

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Does the host's part that Robolectric leaves out: bound services really bind. */
object AppHost {
    private val boundServices = listOf<Class<out Service>>(
        com.alvavex.svenbenny.serviceplus.FulfillmentService::class.java,
        com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService::class.java,
        com.alvavex.svenbenny.applib.services.FavoritesService::class.java,
        com.alvavex.svenbenny.googlebilling.GoogleBillingService::class.java)

    fun bindServices(app: Application) {
        for (cls in boundServices) {
            val intent = Intent(app, cls)
            val binder = Robolectric.buildService(cls, intent).create().get().onBind(intent)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), binder)
        }
    }

    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs until condition holds (or millis pass), idling the main looper meanwhile. */
    fun idleUntil(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Does what the JobScheduler does with enqueued JobIntentService work: creates the service and hands it the intent. */
    fun <T : androidx.core.app.JobIntentService> runJobIntentService(cls: Class<T>, intent: Intent): T {
        val service = Robolectric.buildService(cls, intent).create().get()
        val handle = androidx.core.app.JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        handle.isAccessible = true
        handle.invoke(service, intent)
        return service
    }

    /** Starts the backend replacement, waiting while another run still holds its port. */
    fun startBackend(dataDir: java.io.File): backend.BackendServer {
        val end = System.currentTimeMillis() + 60000
        while (true) {
            try {
                return backend.BackendServer.start(backend.BackendServer.DEFAULT_PORT, dataDir)
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }
}
