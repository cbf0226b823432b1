/*
 * Wraps a single purchase time string: two instances are equal when their strings are equal, with
 * null equal only to null, and the hash is that string's hash or 0.
 */
package com.alvavex.fulfillmentkit.model

class SubscriptionPurchased {

    var purchase_time: String? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as SubscriptionPurchased?

        return if (purchase_time != null) purchase_time == that!!.purchase_time else that!!.purchase_time == null

    }

    override fun hashCode(): Int {
        return if (purchase_time != null) purchase_time!!.hashCode() else 0
    }
}
