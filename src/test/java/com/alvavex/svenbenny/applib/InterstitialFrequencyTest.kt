/*
 * Runs the interstitial ad path end to end against a local backend whose config sets a frequency
 * of 3. The service picks up that config after a network change, and the activity's static counter
 * reaches 3. The static showAdsInterstitialAd calls are then measured through the two SDKs'
 * request counters. Three calls must produce exactly one AdColony request and one AdMarvel
 * request, and a fourth call begins a new cycle.
 */
package com.alvavex.svenbenny.applib

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.adcolony.sdk.AdColony
import com.admarvel.android.ads.AdMarvelInterstitialAds
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testhost.AppHost
import java.io.File

/**
 * The ad settings of the app config reach the activity through applib's FulfillmentServiceConnection;
 * every Nth read (N = the config's interstitial frequency) asks AdColony, and an unfilled AdColony
 * request falls back to AdMarvel (both stand-ins serve no ads).
 */
@RunWith(RobolectricTestRunner::class)
class InterstitialFrequencyTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun everyThirdReadAsksTheAdNetworks() {
        val data = tmp.newFolder("backend")
        // The frequency is a JSON string here, and the wait below checks that the static field
        // ends up holding the integer 3.
        File(data, "config.json").writeText("""{"advertisement": {"interstitial_frequency": "3",
            "adcolony": {"app_id": "app-1", "zone_id": "zone-1"},
            "admarvel": {"partner_id": "partner-1", "android_interstitial_site_id": "site-1"}}}""")
        val server = BackendServer.start(BackendServer.DEFAULT_PORT, data)
        try {
            val app = RuntimeEnvironment.getApplication()
            // The service comes up while offline and fetches its config when the network arrives,
            // after the activity has bound it, as on a device that starts without a connection.
            val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            // The current network is captured before it is cleared, so the same object can be
            // restored once the services are bound.
            val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            connectivity.setActiveNetworkInfo(null)
            AppHost.bindServices(app)
            connectivity.setActiveNetworkInfo(network)
            val controller = Robolectric.buildActivity(WhiteLabelActivity::class.java).create()
            val activity = controller.get()
            // The ad networks are switched off in this build's resources (admarvel_enabled, adcolony_enabled).
            activity.mAdColonyEnabled = true
            activity.mAdMarvelEnabled = true
            controller.start().resume().visible()
            // This broadcast tells listeners that the network is back, which starts the config
            // fetch from the local server.
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            val end = System.currentTimeMillis() + 10000
            // The config arrives asynchronously, so this polls for up to 10 s and pumps the main
            // looper in 50 ms steps.
            while (AlvaVexActivity.mInterstitialFrequency != 3 && System.currentTimeMillis() < end) AppHost.idle(50)
            assertEquals(3, AlvaVexActivity.mInterstitialFrequency)

            // These counts are taken as baselines, so only requests made by the calls below are
            // compared.
            val colony = AdColony.getTestRequestCount()
            val marvel = AdMarvelInterstitialAds.getTestRequestCount()
            // With a frequency of 3, the first two reads only advance the counter, and AdColony
            // sees no request.
            AlvaVexActivity.showAdsInterstitialAd()
            AlvaVexActivity.showAdsInterstitialAd()
            AppHost.idle(100)
            assertEquals(colony, AdColony.getTestRequestCount())
            // The third read makes one AdColony request, and the AdMarvel request that follows
            // comes from the fallback.
            AlvaVexActivity.showAdsInterstitialAd()
            AppHost.idle(100)
            assertEquals(colony + 1, AdColony.getTestRequestCount())
            assertEquals(marvel + 1, AdMarvelInterstitialAds.getTestRequestCount())
            // the counter starts again
            AlvaVexActivity.showAdsInterstitialAd()
            assertEquals(colony + 1, AdColony.getTestRequestCount())
        } finally {
            server.stop()
        }
    }
}
