/*
 * Alert that confirms cancelling an issue download. When the initial page is enabled, any button
 * press first saves a cancel flag in login preferences. The positive button then reads the
 * ProductInfo stored under PRODUCT_KEY, asks IssueManager to cancel that product's download,
 * records an analytics event and closes. The negative button cancels the dialog, which the
 * AlertActivity listeners turn into finish.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.DialogInterface
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

class CancelAlertActivity : AlertActivity() {

    private var mLoginPreferences: LoginPreferences? = null
    private var mLogoutPreferences: LogoutPreferences? = null

    override fun onClick(dialog: DialogInterface, which: Int) {
        mLoginPreferences = LoginPreferences(applicationContext)
        mLogoutPreferences = LogoutPreferences(applicationContext)
        // This runs before the button check, so the flag is saved for positive and negative
        // presses alike.
        if (resources.getBoolean(R.bool.app_enable_initial_page)) {
            mLoginPreferences?.saveCancelDownloadingIssue(true)
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            var productInfo: ProductInfo? = null
            val loader = ProductInfo::class.java.classLoader
            // A null loader leaves productInfo null, which skips the cancel and analytics but
            // still closes.
            if (loader != null) {
                productInfo = mMessage!!.getParcelableExtra<ProductInfo>(PRODUCT_KEY, loader)
            }
            if (productInfo != null) {
                IssueManager.getInstance()!!.cancelDownload(productInfo.id)
                saveCancelAnalytics(productInfo)
            }

            close()
        }

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel()
        }

    }

   /**
    * Picks one of three events: subscription API products first, then paid ones with a non-null
    * price, otherwise free; a product of type subscriptions-api with a price is still logged as
    * subscription. The type match is case-sensitive.
    */
   fun saveCancelAnalytics(product: ProductInfo) {
        val db = IssueEvents()
        val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()
        if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
            db.analytics_event_id =
                alvaVexAnalyticsEvents.getEventId("Subscription api issue download cancel")
            db.setAnalytics_type("subscription")
        } else if (product.price != null) {
            db.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Paid issue download cancel")
            db.setAnalytics_type("issue")
        } else {
            db.analytics_event_id = alvaVexAnalyticsEvents.getEventId("Free issue download cancel")
            db.setAnalytics_type("issue")
        }
        // Price and currency are stored in every branch, so free issues record a null price.
        db.price = product.price
        db.currency = product.currencyCode
        db.product_id = product.id.toString()
        // Hands the finished event row to the shared PushEventInDB instance for storage.
        PushEventInDB.getInstance().insertInDB(applicationContext, db)
    }

    companion object {
        /**
         * Key the launcher must pass to addParcelableExtra for the product.
         */
        var PRODUCT_KEY= "product"
    }
}
