/*
 * Numeric product-type codes used by the older issue API.
 */
package com.alvavex.svenbenny.whitelabelapplication

/**
 * Product types of the older issue API; an API issue is an issue product (type 0).
 */
object IssueType {
    const val API = 0
}
