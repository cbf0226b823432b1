/*
 * Carries a nullable access token together with its expires_in value as a Long.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class Auth(
    val access_token :String?,
    val expires_in:Long
)
