/*
 * Groups nullable access and refresh tokens, consultant key, mac_key and scope with an expires_in
 * Long.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class OAuth(
    val access_token :String?,
    val expires_in:Long,
    val refresh_token:String?,
    val authorized_consultant_key:String?,
    val mac_key:String?,
    val scope:String?)
