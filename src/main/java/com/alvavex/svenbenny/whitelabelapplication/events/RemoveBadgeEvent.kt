/*
 * Holds one nullable product, which stays null until a caller assigns it.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

class RemoveBadgeEvent {
    var product: ProductInfo? = null
}
