package com.alvavex.svenbenny.applib.gcm

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import de.greenrobot.event.EventBus
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Process-wide singleton that tracks the current AlvaVexActivity, obtains a GCM id and hands it to
 * the bound FulfillmentService.
 */
class GcmManager private constructor() : Application.ActivityLifecycleCallbacks {

    private var mActivity: Activity? = null
    private var mBinder: FulfillmentService.FulfillmentBinder? = null
    private var mRegID: String? = null

    private var mInitialized: Boolean = false

    private var mAppboyIsInitialized = false
    private var isServiceBound: Boolean = false
    private val mBoundActivities = mutableSetOf<Activity>()

    private val registrationId: String
        get() {
            // Throws if no AlvaVexActivity is current, so callers must check mActivity first.
            val prefs = mActivity!!.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
            val registrationId = prefs.getString(PROPERTY_REG_ID, "")!!
            if (registrationId.length == 0) {
                LogUtils.d(LOG_TAG, "Registration not found.")
                return ""
            }
            // An id stored under another app version is not used
            val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            val currentVersion = getAppVersion(mActivity!!)
            if (registeredVersion != currentVersion) {
                LogUtils.d(LOG_TAG, "App version changed.")
                return ""
            }
            return registrationId
        }

    fun onEvent(event: NetworkConnectivityEvent) {
        // Connectivity events are ignored until onActivityStarted has run once, since register
        // needs mActivity.
        if (mInitialized && event.hasConnection) {
            register()
        }
    }

    private val mRegisterGCMIdListener = object : Listeners.RegisterGCMIdListener {
        override fun onSuccess() {
            LogUtils.d(LOG_TAG, "Successfully registered gcm id.")
        }

        override fun onFail() {
            LogUtils.d(LOG_TAG, "Failed to register gcm id.")
            val handler = Handler(Looper.getMainLooper())
            // Retries 10 000 ms later on the main thread; repeated failures retry again with no
            // limit.
            handler.postDelayed(mRegisterRunnable, REGISTER_RETRY_DELAY.toLong())
        }
    }
    /**
     * Sends the gcm id to the backend, loading the stored id first if none is known yet.
     */
    internal val mRegisterRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mActivity == null) {
                LogUtils.e(LOG_TAG, "Context was null when trying to register gcm id")
                return
            }
            // An empty mRegID falls back to the stored id; if that is also empty, nothing is sent.
            if (TextUtils.isEmpty(mRegID)) {
                mRegID = registrationId
                if (TextUtils.isEmpty(mRegID)) {
                    LogUtils.e(LOG_TAG, "Unable to get gcm id, abort registration")
                    return
                }
            }
            sendRegistrationIdToBackend()
        }
    }

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mBinder = service as FulfillmentService.FulfillmentBinder
            // Registration waits for the app config; the one-shot listener removes itself before
            // registering.
            if (mBinder!!.service.isAppConfigReceived) {
                register()
            } else {
                val listener = object : Listeners.AppConfigRequestListener {
                    override fun onResult(appConfig: AppConfig?) {
                        mBinder!!.service.removeAppConfigRequestListener(this)
                        register()
                    }
                }
                mBinder!!.service.addAppConfigRequestListener(listener)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mBinder = null
        }
    }

    init {
        // The singleton subscribes for its whole life; it is never unregistered.
        EventBus.getDefault().register(this)
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * does not, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private fun checkPlayServices(context: Activity): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(
                        resultCode,
                        context,
                        PLAY_SERVICES_RESOLUTION_REQUEST
                ).show()
            } else {
                LogUtils.d(LOG_TAG, "This device is not supported.")
            }
            return false
        }
        return true
    }


    /**
     * Registers the application with GCM servers asynchronously when no
     * registration ID is known yet, otherwise sends the known ID to the backend.
     */
    fun register() {
        if (TextUtils.isEmpty(mRegID)) {
            registerInBackground()
        } else {
            sendRegistrationIdToBackend()
        }
    }

    /**
     * On a background thread, mRegID and the stored id are written with no locking against
     * main-thread readers.
     */
    private inner class RegistrationTask : AsyncTask<Void, Void, Any>() {
        var activityRef: WeakReference<Activity>? = null

        override fun doInBackground(vararg params: Void): Any? {
            val activity = activityRef!!.get()
            if (activity != null) {
                val gcmSenderId = activity.resources.getString(R.string.push_gcm_sender_id)
                val senderIds = ArrayList<String>()
                // The list holds at most this one sender id, and only when push is enabled;
                // otherwise nothing is registered.
                if (AlvaVexActivity.isPushEnabled && !senderIds.contains(gcmSenderId)) {
                    senderIds.add(gcmSenderId)
                }
                // check if at least one senderID is available
                if (senderIds.isEmpty()) {
                    LogUtils.e(LOG_TAG, "No senderIds available")
                } else {
                    try {
                        val gcm = GoogleCloudMessaging.getInstance(activity)

                        // An IOException leaves mRegID unchanged, so the send and store below
                        // reuse whatever value it held.
                        mRegID = gcm.register(*senderIds.toTypedArray())

                        // The id is passed to Localytics only when both brand Localytics flags are
                        // true.
                        if (activity.resources.getBoolean(R.bool.brand_localytics_push_enabled)) {
                            if (activity.resources.getBoolean(R.bool.brand_localytics_key_enabled)) {
                                Localytics.setPushRegistrationId(mRegID)
                            }
                        }
                    } catch (e: IOException) {
                        LogUtils.e(LOG_TAG, "Unable to register gcm", e)
                    }

                    sendRegistrationIdToBackend()

                    // Persist the regID
                    storeRegistrationId(mRegID)
                }
            }
            return null
        }
    }

    private fun registerInBackground() {
        val task = RegistrationTask()
        // Holds the activity weakly so a pending task does not keep a finished activity alive.
        task.activityRef = WeakReference(mActivity)
        task.execute()
    }

    /**
     * Sends the registration ID to the backend so it can send Gcm messages
     * to this device
     */
    fun sendRegistrationIdToBackend() {
        if (TextUtils.isEmpty(mRegID)) {
            LogUtils.d(LOG_TAG, "Registration id was empty($mRegID), unable to register with backend.")
            return
        }
        // Without a bound service the id is not sent now; when offline, a connectivity receiver is
        // started so the send happens once the device is online again.
        if (AlvaVexActivity.isPushEnabled && isServiceBound && mBinder != null) {
            mBinder!!.service.registerGCMId(mRegID!!, mRegisterGCMIdListener)
        } else if (mActivity != null && !NetworkUtils.isConnectionAvailable(mActivity!!)) {
            // if device is offline, register for broadcast receiver that listens for online status change
            // so the regID can be sent once we got online again
            val ev = NetworkConnectivityEvent()
            ev.startBroadcastReceiver = true
            EventBus.getDefault().post(ev)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // Devices without usable Play Services are skipped entirely, and this manager is not
        // initialised.
        if (activity is AlvaVexActivity && checkPlayServices(activity)) {
            mActivity = activity
            mRegID = registrationId
            register()
            // bind fulfillment service to obtain appconfig data
            activity.bindService(
                Intent(activity, FulfillmentService::class.java),
                mServiceConnection, Activity.BIND_AUTO_CREATE
            )
            // Set as soon as bindService is requested, before the connection callback arrives.
            mBoundActivities.add(activity)
            isServiceBound = true
            mInitialized = true
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            checkPlayServices(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (activity is AlvaVexActivity && mBoundActivities.remove(activity)) {
            activity.unbindService(mServiceConnection)
            isServiceBound = mBoundActivities.isNotEmpty()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            // Each screen registers this manager in onCreate, so each destroy unregisters once.
            activity.application.unregisterActivityLifecycleCallbacks(this)
            if (activity === mActivity) {
                mActivity = null
            }
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     */
    internal fun storeRegistrationId(regId: String?) {
        // The id is kept for sendRegistrationIdToBackend; with no current activity it is not
        // persisted at all.
        mRegID = regId
        if (mActivity == null) {
            return
        }
        val prefs = mActivity!!.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
        val appVersion = getAppVersion(mActivity!!)
        LogUtils.d(LOG_TAG, "Saving regId on app version $appVersion")
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        // Saving the version code lets registrationId discard the id after an app update.
        editor.putInt(PROPERTY_APP_VERSION, appVersion)
        editor.apply()
    }

    companion object {

        @Volatile
        private var sManager: GcmManager? = null
        /**
         * Delay in milliseconds before a failed gcm id registration is retried.
         */
        private val REGISTER_RETRY_DELAY = 10 * 1000
        val GCM_PREF = "gcm_pref_registration_id"
        val PROPERTY_REG_ID = "gcm_registration_id"
        private val PROPERTY_APP_VERSION = "gcm_appVersion"

        private val LOG_TAG = GcmManager::class.java.simpleName
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

        /**
         * @return Application's version code from the `PackageManager`.
         */
        private fun getAppVersion(context: Context): Int {
            try {
                val packageInfo = context.packageManager
                        .getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // The app's own package should always resolve; failure is treated as fatal.
                throw RuntimeException("Could not get package name: $e")
            }

        }

        val instance: GcmManager?
            get() {
                // Double-checked locking on the @Volatile field keeps creation to one instance
                // across threads.
                if (sManager == null) {
                    synchronized(GcmManager::class.java) {
                        if (sManager == null) {
                            sManager = GcmManager()
                        }
                    }
                }

                return sManager
            }
    }
}
