/*
 * Follows the MibReaderActivity lifecycle to get a messaging registration id, cache it in shared
 * preferences tied to the app version, and pass it to FulfillmentService. Starting the activity
 * checks Play Services, reads the cached id, registers and binds the service. The binder arrives
 * later through ManagerServiceConnection, which registers at once or waits for the app config.
 * With no cached id, RegisterTask asks GCM for one on a background thread. A failed backend call
 * is retried after a delay, and a regained network connection also calls register again once
 * started.
 */
package com.alvavex.designd.messaging.gcm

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
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

import de.greenrobot.event.EventBus

import java.io.IOException
import java.lang.ref.WeakReference

class GcmManager : Application.ActivityLifecycleCallbacks {
  /**
   * Set only from a start with Play Services available until the activity is destroyed;
   * registrationId and storeRegistrationId read preferences through it.
   */
  private var activity: MibReaderActivity? = null
  private var binder: FulfillmentService.FulfillmentBinder? = null
  private var isServiceBound = false
  /**
   * Null or empty means no id is known, which sends register down the background path;
   * RegisterTask also writes it from its worker thread.
   */
  private var regID: String? = null

  /**
   * Retry body posted by onFail: if no id is held it reloads the cached one, then resends; it logs
   * and stops when no activity is attached or nothing is cached.
   */
  private val registerRunnable = Runnable {
    if (activity != null) {
      if (TextUtils.isEmpty(regID)) {
        regID = registrationId
        if (TextUtils.isEmpty(regID)) {
          LogUtils.e(TAG, "Unable to get gcm id, abort registration")
          return@Runnable
        }
      }
      sendRegistrationIdToBackend()
    } else {
      LogUtils.e(TAG, "Context was null when trying to register gcm id")
    }
  }

  private val registerGCMIdListener = object : Listeners.RegisterGCMIdListener {
    override fun onFail() {
      LogUtils.d(TAG, "Failed to register gcm id.")
      // Posts registerRunnable 10000 ms later on the main thread, so each failure schedules one
      // more attempt.
      Handler(Looper.getMainLooper()).postDelayed(registerRunnable, REGISTER_RETRY_DELAY.toLong())
    }

    override fun onSuccess() {
      LogUtils.d(TAG, "Successfully registered gcm id.")
    }
  }

  private val serviceConnection = ManagerServiceConnection(this)

  private var isInitialized = false

  /**
   * Returns the cached id only if it was saved under the current versionCode; for example, an id
   * stored at version 3 reads as empty once the app is at version 4, which forces a new
   * registration.
   */
  private val registrationId: String?
    get() {
      val prefs = activity!!.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
      val registrationId = prefs.getString(PROPERTY_REG_ID, "")!!
      if (registrationId.isEmpty()) {
        LogUtils.d(TAG, "Registration not found.")
        return ""
      }
      // Int.MIN_VALUE as the default makes a missing saved version count as a change.
      val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Int.MIN_VALUE)
      val currentVersion = getAppVersion(activity!!)
      if (registeredVersion != currentVersion) {
        LogUtils.d(TAG, "App version changed.")
        return ""
      }
      return registrationId
    }

  init {
    EventBus.getDefault().register(this)
  }

  /** Once started, a regained connection retries the registration, as the app library's manager does. */
  fun onEvent(event: NetworkConnectivityEvent) {
    if (isInitialized && event.hasConnection) {
      register()
    }
  }

  /**
   * True only when Play Services is usable; otherwise it shows the recoverable-error dialog or
   * logs, and the caller skips setup.
   */
  private fun checkPlayServices(activity: Activity): Boolean {
    val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
            PLAY_SERVICES_RESOLUTION_REQUEST).show()
      } else {
        LogUtils.d(TAG, "This device is not supported.")
      }
      return false
    }
    return true
  }

  private fun registerInBackground() {
    val task = RegisterTask()
    // The task holds the activity weakly, so it does not keep it alive.
    task.activityRef = WeakReference(activity)
    task.execute()
  }

  override fun onActivityResumed(activity: Activity) {
    if (activity is MibReaderActivity) {
      checkPlayServices(activity)
    }
  }

  override fun onActivityStarted(activity: Activity) {
    if (activity is MibReaderActivity) {
      if (checkPlayServices(activity)) {
        // activity must be set before registrationId reads preferences through it. register runs
        // before binding, so a cached id's backend send is skipped until onServiceConnected
        // registers again.
        this.activity = activity
        regID = registrationId
        register()
        activity.bindService(Intent(activity, FulfillmentService::class.java),
            serviceConnection, Context.BIND_AUTO_CREATE)
        isServiceBound = true
        isInitialized = true
      }
    }
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
  }

  override fun onActivityPaused(activity: Activity) {
  }

  override fun onActivityStopped(activity: Activity) {
    // Pairs with the bind in onActivityStarted; isServiceBound false also blocks backend sends
    // until the next start.
    if (activity is MibReaderActivity && isServiceBound) {
      activity.unbindService(serviceConnection)
      isServiceBound = false
    }
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }

  override fun onActivityDestroyed(activity: Activity) {
    if (activity is MibReaderActivity) {
      // After this no later activity is tracked, and the reference is dropped.
      activity.application.unregisterActivityLifecycleCallbacks(this)
      this.activity = null
    }
  }

  fun register() {
    if (TextUtils.isEmpty(regID)) {
      registerInBackground()
    } else {
      sendRegistrationIdToBackend()
    }
  }

  fun sendRegistrationIdToBackend() {
    if (TextUtils.isEmpty(regID)) {
      LogUtils.d(TAG, "Registration id was empty(" + regID
          + "), unable to register with backend.")
      return
    }
    // Does nothing until the service is bound and its binder has arrived; registerGCMIdListener
    // gets the outcome.
    if (isServiceBound && binder != null) {
      binder!!.service.registerGCMId(regID!!, registerGCMIdListener)
    }
  }

  private inner class RegisterTask : AsyncTask<Void, Void, Void>() {
    var activityRef: WeakReference<MibReaderActivity?>? = null
    override fun doInBackground(vararg params: Void?): Void? {
      // activityRef is set before execute, so the !! holds; an activity that was collected makes
      // the task do nothing.
      val activity = activityRef!!.get()

      if (activity != null) {
        val senderId = activity.resources.getString(R.string.push_gcm_sender_id)
        val senderIds = ArrayList<String>()
        if (!senderIds.contains(senderId)) {
          senderIds.add(senderId)
        }
        if (senderIds.isEmpty()) {
          LogUtils.e(TAG, "No senderIds available")
          return null
        }
        try {
          val gcm: GoogleCloudMessaging = GoogleCloudMessaging.getInstance(activity)
          // On IOException regID keeps its prior value, which was empty when register chose this
          // path, so the send below logs and returns.
          regID = gcm.register(*senderIds.toTypedArray())
        } catch (ex: IOException) {
          LogUtils.e(TAG, "Unable to register gcm", ex)
        }
        sendRegistrationIdToBackend()
        // Registration may have failed, leaving no id to store
        regID?.let { storeRegistrationId(it) }
      }

      return null
    }
  }

  /**
   * Save reg id to preferences and keep track of the app version
   */
  internal fun storeRegistrationId(regId: String) {
    regID = regId
    // regID is updated even with no activity, but then nothing is saved.
    val activity = activity ?: return
    val prefs = activity.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
    val appVersion = getAppVersion(this.activity!!)
    LogUtils.d(TAG, "Saving regId on app version " + appVersion)
    val editor = prefs.edit()
    editor.putString(PROPERTY_REG_ID, regId)
    editor.putInt(PROPERTY_APP_VERSION, appVersion)
    editor.apply()
  }

  companion object {
    const val TAG = "GcmManager"
    const val GCM_PREF = "gcm_pref_registration_id"
    const val PROPERTY_REG_ID = "gcm_registration_id"
    const val PROPERTY_APP_VERSION = "gcm_appVersion"
    const val REGISTER_RETRY_DELAY = 10000
    const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    /**
     * Lazily yields the single InstanceHolder instance that GcmBroadcastReceiver and the activity
     * callbacks share.
     */
    val instance: GcmManager by lazy { InstanceHolder.instance }

    private fun getAppVersion(context: Context): Int {
      try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.versionCode
      } catch (e: PackageManager.NameNotFoundException) {
        throw RuntimeException("Could not get package name: $e")
      }
    }
  }

  class ManagerServiceConnection(val manager: GcmManager) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
      // If the service already has its app config, register now; otherwise wait for
      // AppConfigListener.
      manager.binder = service as FulfillmentService.FulfillmentBinder?
      if (manager.binder!!.service.isAppConfigReceived) {
        manager.register()
      } else {
        manager.binder!!.service.addAppConfigRequestListener(AppConfigListener(this))
      }
    }

    override fun onServiceDisconnected(name: ComponentName) {
      manager.binder = null
    }
  }

  class AppConfigListener(private val connection: ManagerServiceConnection) : Listeners.AppConfigRequestListener {
    override fun onResult(appConfig: AppConfig?) {
      // Removes itself from the service before registering, so a later config result does not
      // register again.
      connection.manager.binder!!.service.removeAppConfigRequestListener(this)
      connection.manager.register()
    }
  }

  object InstanceHolder {
    /**
     * Created on first access to InstanceHolder, and that also registers it with the EventBus.
     */
    val instance = GcmManager()
  }

}
