/*
 * Binds the activity to the fulfillment service, storing the binder and a bound flag on the
 * activity and clearing both on disconnect. If the app config has already arrived, the options
 * menu is refreshed at once. Otherwise a listener waits for the config, then stores the ad network
 * settings in the activity's companion fields and refreshes the menu. The listener reads the
 * binder through the activity, so it uses whatever binder is stored when the result arrives.
 */
package com.alvavex.svenbenny.applib

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

class FulfillmentServiceConnection (
    private val activity: AlvaVexActivity
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // The binder must be a FulfillmentBinder; any other IBinder makes this cast throw.
        activity.mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder?
        activity.isFulfillmentServiceBound = true
        if (activity.mFulfillmentBinder!!.service.isAppConfigReceived) {
            activity.invalidateOptionsMenu()
        } else {
            activity.mFulfillmentBinder!!.service.addAppConfigRequestListener(object : Listeners.AppConfigRequestListener {
                override fun onResult(appConfig: AppConfig?) {
                    // Removing itself first keeps the listener from handling later results.
                    activity.mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)
                    if (appConfig == null) {
                        Toast.makeText(activity.applicationContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                        // With a null config, the menu is not refreshed and no ad settings are
                        // stored.
                        return
                    }
                    // Set up the AdColony interstitial when enabled and configured.
                    if (activity.mAdColonyEnabled && null != appConfig.adColonyAppId && null != appConfig.adColonyZoneId) {
                        activity.initAdColonyInterstitialAd(appConfig.adColonyAppId, appConfig.adColonyZoneId)
                        AlvaVexActivity.mAdColonyAppId = appConfig.adColonyAppId
                        AlvaVexActivity.mAdColonyZoneId = appConfig.adColonyZoneId
                    }
                    if (activity.mAdMarvelEnabled && null != appConfig.adMarvelPartnerId && null != appConfig.adMarvelInterstitialSiteId) {
                        activity.initAdMarvelInterstitialAd()
                        AlvaVexActivity.mAdMarvelPartnerId = appConfig.adMarvelPartnerId
                        AlvaVexActivity.mAdMarvelInterstitialSiteID = appConfig.adMarvelInterstitialSiteId
                    }
                    // The frequency is kept whenever at least one ad network is enabled, even if
                    // neither network's ids were present.
                    if ((activity.mAdColonyEnabled || activity.mAdMarvelEnabled) && appConfig.interstitialFrequency != null) {
                        AlvaVexActivity.mInterstitialFrequency = appConfig.interstitialFrequency!!.toInt()
                    }

                    activity.invalidateOptionsMenu()
                }
            })
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        activity.mFulfillmentBinder = null
        activity.isFulfillmentServiceBound = false
    }
}
