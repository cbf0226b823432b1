/*
 * Merges store billing details into the manager's issue products after IssueProcessingTask asks
 * StoreManager for them. The results are keyed by product id and matched against each entry in the
 * product list.
 */
package com.alvavex.svenbenny.whitelabelapplication

import androidx.collection.LongSparseArray
import com.alvavex.svenbenny.billingmanager.BillingProduct

class BillingDetailsListener(val task: IssueProcessingTask) : StoreManager.OnGetBillingDetailsResultListener {

    override fun onGetBillingDetailsResult(result: Int,
                                           billingProducts: LongSparseArray<BillingProduct>?) {
        // A failed result, a null map or an empty map leaves every product unchanged.
        if (result == StoreManager.RESULT_SUCCESSFUL && billingProducts != null) {
            if (billingProducts.size() == 0) {
                return
            }
            for (productInfo in task.owner.manager.productList) {
                // Type 1 entries are skipped here; SubscriptionBillingListener handles only that
                // type.
                if (productInfo.type == 1) {
                    continue
                }
                val id = productInfo.id
                if (billingProducts.indexOfKey(id) >= 0) {
                    val billingProduct = billingProducts.get(id)
                    productInfo.addInfo(billingProduct!!)
                }
            }
        }
    }
}
