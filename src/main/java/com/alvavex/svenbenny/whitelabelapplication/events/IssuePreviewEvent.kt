/*
 * Holds a nullable product, an Int preview count and a Boolean flag, which default to null, zero
 * and false until assigned.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

class IssuePreviewEvent {
    var mProduct: ProductInfo? = null
    var mPreviewCount: Int = 0
    var mOnlyThisProduct: Boolean = false
}
