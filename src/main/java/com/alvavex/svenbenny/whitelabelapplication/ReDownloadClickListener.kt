/*
 * Dialog button handler that asks the shared IssueManager to download the product again. If either
 * ad flag is enabled, it then shows an interstitial ad. A null product ignores the click.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface

import com.alvavex.svenbenny.applib.AlvaVexActivity

class ReDownloadClickListener
(private val info: ProductInfo?) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, id: Int) {
        if (info != null) {
            val log = IssueManager.getInstance()!!
            log.reDownload(info)
            if (ItemViewHelper.mContext!!.resources.getBoolean(R.bool.adcolony_enabled) || ItemViewHelper.mContext!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                AlvaVexActivity.showAdsInterstitialAd()
            }
        }
    }
}
