/*
 * Sends two install-referrer broadcasts to the app's own package and checks that
 * CampaignMeasurementPreferences keeps only the one with a campaign source.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testhost.AppHost

/** The store's install-referrer broadcast keeps a campaign referrer (one with utm_source) for campaign measurement. */
@RunWith(RobolectricTestRunner::class)
class InstallReferrerReceiverTest {

    @Test
    fun campaignReferrerBroadcastIsStored() {
        val app = RuntimeEnvironment.getApplication()
        fun send(referrer: String) {
            // setPackage limits delivery to this app's receivers; the referrer string travels in
            // the "referrer" extra.
            app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName).putExtra("referrer", referrer))
            // Idles 100 ms so the receiver has handled each broadcast before the next is sent.
            AppHost.idle(100)
        }
        send("utm_source=news&utm_campaign=spring")
        // a referrer that names no campaign source is not kept
        send("gclid=abc")
        // init is called before reading, so the stored referrer is loaded.
        CampaignMeasurementPreferences.init(app)
        assertEquals("utm_source=news&utm_campaign=spring", CampaignMeasurementPreferences.getReferrer())
    }
}
