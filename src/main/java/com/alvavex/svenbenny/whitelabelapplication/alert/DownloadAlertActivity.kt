/*
 * Alert that confirms starting an issue download. The positive button reads the ProductInfo under
 * PRODUCT_KEY, looks up the matching item in IssueManager's product list by id and type, starts
 * its download, may show an interstitial ad, and closes; the negative button cancels the dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.DialogInterface
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

class DownloadAlertActivity : AlertActivity() {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            var productInfo: ProductInfo? = null
            val loader = ProductInfo::class.java.classLoader
            if (loader != null) {
                productInfo = mMessage!!.getParcelableExtra<ProductInfo>(PRODUCT_KEY, loader)
            }
            // productInfo is force-unwrapped, so a missing product extra or null class loader
            // throws here.
            val magItem = IssueManager.getInstance()!!.productList.getProductItem(productInfo!!.id,productInfo.type)
            if (magItem != null) {
                IssueManager.getInstance()!!.startDownload(magItem)
                // Either ad flag leads to the same interstitial call; with neither set, no ad is
                // shown.
                if (applicationContext.resources.getBoolean(R.bool.adcolony_enabled)) {
                    AlvaVexActivity.showAdsInterstitialAd()
                } else if (applicationContext.resources.getBoolean(R.bool.admarvel_enabled)) {
                    AlvaVexActivity.showAdsInterstitialAd()
                }
            }
            // Closes even when no matching item was found.
            close()
        } else {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.cancel()
            }
        }
    }

    companion object {
        var PRODUCT_KEY="product"
}
}
