/*
 * Records an expiry time in milliseconds and whether the subscription renews automatically.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class Subscription(
    val expiryTimeMillis:Long,
    val autoRenewing:Boolean
)
