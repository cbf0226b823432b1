/*
 * Pairs an Int result with a nullable product. The no-argument constructor leaves the result at
 * StoreManager.RESULT_ERROR and the product null, so callers must use the two-argument constructor
 * or set both properties.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.StoreManager

class ProductPurchasedEvent {
    var mResult = StoreManager.RESULT_ERROR
    var mProduct: ProductInfo? = null

    constructor() {}

    constructor(result: Int, product: ProductInfo) {
        mResult = result
        mProduct = product
    }
}
