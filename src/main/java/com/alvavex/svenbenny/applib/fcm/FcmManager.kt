/*
 * Keeps one process-wide FCM registration token in step with the app's backend service as screens
 * start and stop. When an AlvaVexActivity starts and Play Services are available, the manager
 * makes it the current activity and reads the token cached in shared preferences, which is ignored
 * if the version code changed. It then either starts a background registration or sends the token
 * right away, and binds FulfillmentService. Once the service connects and has its app config, the
 * token goes to registerGCMId; failures retry after ten seconds, and EventBus connectivity events
 * retry after setup. registerPushNotificationToken fetches a fresh Firebase token, stores it and
 * sends it.
 */
package com.alvavex.svenbenny.applib.fcm

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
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
import java.lang.ref.WeakReference

/**
 * @hide
 * This class handles
 * registering for fcm messaging
 * as well as handling
 * updating registration ids.
 */
class FcmManager
/**
 * The constructor is private, so the single instance comes from the companion; registering with
 * EventBus in init lets onEvent receive NetworkConnectivityEvent posts for as long as that
 * instance lives.
 */
private constructor() : Application.ActivityLifecycleCallbacks {
    // Most recent AlvaVexActivity whose start passed the Play Services check; it is the context
    // for preferences, brand resources and network checks, and is cleared only when that same
    // activity is destroyed.
    private var mActivity: Activity? = null
    private var mBinder: FulfillmentService.FulfillmentBinder? = null
    private var mInitialized: Boolean = false
    // In-memory token; null or empty means it is not known yet, which sends register() down the
    // background-task path instead of straight to the backend.
    var mRegID: String? = null
    private var mAppboyIsInitialized: Boolean = false

    // True while at least one started screen holds a binding; it is recomputed from
    // mBoundActivities on each stop.
    private var isServiceBound = false
    private val mBoundActivities = mutableSetOf<Activity>()

    // Retry step posted by the failure listener: it reloads the token from preferences if memory
    // has none, and gives up with a log when there is no activity or nothing valid is stored.
    private val mRegisterRunnable = object : Runnable {
        override fun run() {
            if (mActivity == null) {
                LogUtils.e(LOG_TAG, "Context was null when trying to register fcm id")
                return
            }
            if (TextUtils.isEmpty(mRegID)) {
                mRegID = registrationId
                if (TextUtils.isEmpty(mRegID)) {
                    LogUtils.e(LOG_TAG, "Unable to get fcm id, abort registration")
                    return
                }
            }
            sendRegistrationIdToBackend()
        }
    }

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * @hide
     */
    private inner class RegisterFcmTask : AsyncTask<Void, Void, Void>() {
        var activityRef: WeakReference<Activity>? = null

        /**
         * Runs off the main thread and returns early if the weakly held activity has been
         * collected. Otherwise it hands the in-memory token to Localytics, sends it to the
         * backend, then saves it with the current version code.
         */
        override fun doInBackground(vararg params: Void): Void? {
            val activity = activityRef!!.get()
            if (activity == null) {
                return null
            }

            // The token reaches Localytics only when both brand flags are true.
            if (mActivity != null
                && mActivity!!.resources.getBoolean(R.bool.brand_fcm_localytics_push_enabled)
                && mActivity!!.resources.getBoolean(R.bool.brand_localytics_key_enabled)
            ) {

                if (!TextUtils.isEmpty(mRegID)) {
                    Localytics.setPushRegistrationId(mRegID)
                }
            }

            LogUtils.e(LOG_TAG, "register id available=${mRegID}")

            sendRegistrationIdToBackend()

            // Persist the regID - no need to register again.
            storeRegistrationId(mRegID)

            return null
        }

    }

    // Returns true only for SUCCESS. A user-recoverable status first shows the Play Services error
    // dialog on this activity with request code 9000, and either way false makes onActivityStarted
    // skip all setup for that screen.
    private fun checkPlayServices(activity: Activity): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(
                    resultCode, activity,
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
     * @hide
     */
    fun register() {
        // Shared entry point for lifecycle starts, service connection, config arrival and
        // reconnection events.
        if (TextUtils.isEmpty(mRegID)) {
            registerInBackground()
        } else {
            sendRegistrationIdToBackend()
        }
    }

    /**
     * Registers the app in the background with registration ID.
     * Stores the registration ID and the app versionCode in the application level shared preference.
     */
    private fun registerInBackground() {
        val task = RegisterFcmTask()

        // A weak reference keeps the queued task from holding a destroyed activity in memory.
        task.activityRef = WeakReference(mActivity)
        task.execute()
    }

    /**
     * Gets the current registration ID for application on fcm service, if there is one.
     *
     *
     * If result is empty, the app needs to re-register.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    val registrationId: String
        get() {
            // Needs mActivity to be set. Returns "" when nothing is stored or the stored version
            // differs. For example, a token saved under version code 12 read by a build at 13
            // gives "", so callers register again.
            val prefs = mActivity!!.getSharedPreferences(
                GCM_PREF,
                Context.MODE_PRIVATE
            )

            var registrationId = prefs.getString(PROPERTY_REG_ID, "")!!
            if (registrationId.isEmpty()) {
                LogUtils.d(LOG_TAG, "Registration not found.")
                return ""
            }

            // Check if app was updated; if so, it must clear registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            val currentVersion = getAppVersion(mActivity!!)
            if (registeredVersion != currentVersion) {
                LogUtils.d(LOG_TAG, "App version changed.")
                return ""
            }
            return registrationId
        }

    /**
     * @param context application's context.
     * @return Application's version code from the [PackageManager].
     */
    private fun getAppVersion(context: Context): Int {
        // Reads the integer versionCode of this package; a NameNotFoundException is rethrown
        // unchecked.
        try {
            val packageInfo = context.packageManager
                .getPackageInfo(context.packageName, 0)
            return packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // should never happen
            throw RuntimeException("Could not get package name: $e")
        }

    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * [SharedPreferences].
     *
     * @param regId registration ID
     */
    fun storeRegistrationId(regId: String?) {
        // Memory is updated even with no activity; persisting needs a context, and apply writes
        // the token and version code asynchronously.
        mRegID = regId
        val context = mActivity ?: return

        val prefs = context.getSharedPreferences(
            GCM_PREF,
            Context.MODE_PRIVATE
        )
        val appVersion = getAppVersion(mActivity!!)
        LogUtils.d(LOG_TAG, "Saving regId on app version $appVersion")
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        editor.putInt(PROPERTY_APP_VERSION, appVersion)
        editor.apply()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            // Each screen registers this manager in onCreate, so each destroy unregisters once.
            activity.application.unregisterActivityLifecycleCallbacks(this)
            // The identity check keeps the current context when some other screen is destroyed.
            if (activity === mActivity) {
                mActivity = null
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    // Rechecks on every resume so the recovery dialog reappears while the problem lasts; the
    // result is not used here.
    override fun onActivityResumed(activity: Activity) {
        if (activity is AlvaVexActivity) {
            checkPlayServices(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        if (activity is AlvaVexActivity) {
            if (checkPlayServices(activity)) {
                mActivity = activity
                // Reloads the stored token on each start, replacing whatever was in memory,
                // including an empty result after a version change.
                mRegID = registrationId

                if (TextUtils.isEmpty(mRegID)) {
                    registerInBackground()
                } else {
                    register()
                }

                // Each started screen makes its own binding with the shared connection;
                // BIND_AUTO_CREATE creates the service if it is not running.
                activity.bindService(
                    Intent(activity, FulfillmentService::class.java),
                    mServiceConnection,
                    Context.BIND_AUTO_CREATE
                )
                mBoundActivities.add(activity)
                isServiceBound = true
                // Set once and never reset; it gates onEvent so reconnection retries start only
                // after a successful start.
                mInitialized = true
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // This mirrors the bind in onActivityStarted; the set of bound screens prevents unbinding
        // a connection that was never made.
        if (activity is AlvaVexActivity && mBoundActivities.remove(activity)) {
            activity.unbindService(mServiceConnection)
            // Stays true while any other started screen still holds a binding.
            isServiceBound = mBoundActivities.isNotEmpty()
        }

    }

    /**
     * This can get called at any time in the activity lifecycle. Typically when the user just first
     * comes online after being offline.
     */
    fun onEvent(event: NetworkConnectivityEvent) {
        // Events without a connection are ignored.
        if (mInitialized && event.hasConnection) {
            register()
        }
    }

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Casts the binder; if config has already arrived it registers now, otherwise a
            // one-shot listener removes itself before registering, so later config results do not
            // register again.
            mBinder = service as FulfillmentService.FulfillmentBinder

            if (mBinder!!.service.isAppConfigReceived) {
                register()
            } else {
                mBinder!!.service.addAppConfigRequestListener(object : Listeners.AppConfigRequestListener {
                    override fun onResult(appConfig: AppConfig?) {
                        mBinder!!.service.removeAppConfigRequestListener(this)
                        register()
                    }
                })
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // With no binder, sendRegistrationIdToBackend skips the service call until the next
            // connection.
            mBinder = null
        }
    }

    // Asks Firebase for the instance ID asynchronously; an unsuccessful task returns without
    // changing any state.
    fun registerPushNotificationToken() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(object: OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    if (!task.isSuccessful) {
                        task.exception?.message
                        return
                    }

                    if (mActivity != null
                        && mActivity!!.resources.getBoolean(R.bool.brand_fcm_localytics_push_enabled)
                        && mActivity!!.resources.getBoolean(R.bool.brand_localytics_key_enabled)) {

                        if (!TextUtils.isEmpty(task.result?.token)) {
                            Localytics.setPushRegistrationId(task.result?.token)
                        }
                    }

                    // Get new Instance ID token
                    mRegID = task.result?.token

                    // mRegID is overwritten with the result even when the token is null or empty.
                    LogUtils.d(LOG_TAG, "Refreshed token: $mRegID")

                    // Persist the regID - no need to register again.
                    if (!TextUtils.isEmpty(task.result?.token)) {
                        // Only a non-empty token is persisted and sent.
                        storeRegistrationId(task.result?.token ?: null)

                        sendRegistrationIdToBackend()
                    }
                }
            })
    }

    // Passed to registerGCMId. Each failure posts mRegisterRunnable on the main looper after
    // REGISTER_RETRY_DELAY, so retries continue until a success or until the runnable aborts.
    private val mRegisterGCMIdListener = object : Listeners.RegisterGCMIdListener {
        override fun onFail() {
            LogUtils.d(LOG_TAG, "Failed to register fcm id.")

            // retry register after REGISTER_RETRY_DELAY milliseconds
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(
                mRegisterRunnable,
                REGISTER_RETRY_DELAY.toLong()
            )
        }

        override fun onSuccess() {
            LogUtils.d(LOG_TAG, "Successfully registered fcm id.")
        }
    }

    /**
     * Sends the registration ID to our service over the network.
     */
    fun sendRegistrationIdToBackend() {
        // No-op for an empty token.
        if (TextUtils.isEmpty(mRegID)) {
            LogUtils.d(
                LOG_TAG,
                "Registration id was empty($mRegID), unable to register with backend."
            )
            return
        }

        LogUtils.d(LOG_TAG, "fcm Registration id is=" + mRegID!!)

        // Sends only when push is enabled, a screen is bound and the binder is connected.
        // Otherwise, if the device is offline, it posts an event with startBroadcastReceiver set,
        // and a later event with hasConnection triggers register() through onEvent. When online
        // but not bound, nothing happens here; the service connection calls register() later.
        if (AlvaVexActivity.isFcmPushEnabled && isServiceBound && mBinder != null) {
            mBinder!!.service.registerGCMId(mRegID!!, mRegisterGCMIdListener)
        } else if (mActivity != null && !NetworkUtils.isConnectionAvailable(mActivity!!)) {
            val event = NetworkConnectivityEvent()
            event.startBroadcastReceiver = true
            EventBus.getDefault().post(event)
        }
    }

    companion object {

        private val LOG_TAG = FcmManager::class.java.simpleName

        @Volatile
        private var sManager: FcmManager? = null

        val GCM_PREF = "gcm_pref_registration_id"
        val PROPERTY_REG_ID = "gcm_registration_id"
        private val PROPERTY_APP_VERSION = "gcm_appVersion"
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        /**
         * Ten seconds, in milliseconds, between retries after a failed backend registration.
         */
        private val REGISTER_RETRY_DELAY = 1000 * 10

        /**
         * Java-facing accessor for the same lazily created instance.
         */
        @JvmStatic
        fun getInstance(): FcmManager? = instance

        val instance: FcmManager?
            @JvmName("instanceValue")
            get() {
                // Double-checked locking on the class object, with the volatile field, creates at
                // most one manager even when threads race.
                if (sManager == null) {
                    synchronized(FcmManager::class.java) {
                        if (sManager == null) {
                            sManager = FcmManager()
                        }
                    }
                }
                return sManager
            }
    }

}
