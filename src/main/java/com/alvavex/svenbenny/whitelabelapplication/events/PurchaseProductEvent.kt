/*
 * Holds a nullable product, which the no-argument constructor leaves null and the one-argument
 * constructor sets.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

class PurchaseProductEvent {
    var mProduct: ProductInfo?=null

    constructor() {}

    constructor(product: ProductInfo) {
        mProduct = product
    }
}
