/*
 * Application class that installs multidex and exposes itself through a static instance. In
 * onCreate it wires up analytics lifecycle tracking, Localytics and push token registration, the
 * last two gated by brand boolean resources.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager
import com.alvavex.svenbenny.applib.fcm.FcmManager

class WhiteLabelApplication : MultiDexApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Reading instance before this assignment throws, because it is lateinit.
        instance = this

        registerActivityLifecycleCallbacks(AnalyticsManager.instance)

        if (resources.getBoolean(R.bool.brand_localytics_key_enabled))
            Localytics.autoIntegrate(this)

        // Push token registration needs both the FCM config flag and the brand push flag. Nothing
        // happens if FcmManager.instance is null.
        if (resources.getBoolean(R.bool.fcm_json_enabled) && resources.getBoolean(R.bool.brand_firebase_push_enabled)) {
            FcmManager.instance?.registerPushNotificationToken()
        }
    }

    companion object {

        lateinit var instance: WhiteLabelApplication
            private set
    }
}
