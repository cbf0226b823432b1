/*
 * Counterpart of BillingDetailsListener for subscriptions. It merges store billing details, keyed
 * by product id, into product list entries of type 1 after SubscriptionProcessingTask requests
 * them.
 */
package com.alvavex.svenbenny.whitelabelapplication

import androidx.collection.LongSparseArray
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.billingmanager.BillingProduct

class SubscriptionBillingListener(val task: SubscriptionProcessingTask) : StoreManager.OnGetBillingDetailsResultListener {

    override fun onGetBillingDetailsResult(result: Int,
                                           billingProducts: LongSparseArray<BillingProduct>?) {
        // The pull-to-refresh flag is cleared on every result, even failed or empty ones.
        if (AlvaVexActivity.PULLTOREFRESH_CALLED) {
            AlvaVexActivity.PULLTOREFRESH_CALLED = false
        }
        if (result == StoreManager.RESULT_SUCCESSFUL && billingProducts != null) {
            if (billingProducts.size() == 0) {
                return
            }
            for (productInfo in task.owner.manager.productList) {
                if (productInfo.type != 1) {
                    continue
                }
                // get returns null for ids the store didn't report, and those entries are left as
                // they are.
                val billingProduct = billingProducts.get(productInfo.id)
                if (billingProduct != null) {
                    productInfo.addInfo(billingProduct)
                }
            }
        }
    }
}
