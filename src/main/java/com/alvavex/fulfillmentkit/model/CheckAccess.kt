/*
 * Carries a single access_revoked flag. Two instances are equal when their flags match, and
 * hashCode maps true to 1 and false to 0.
 */
package com.alvavex.fulfillmentkit.model

class CheckAccess {

    var access_revoked: Boolean = false

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as CheckAccess?

        return access_revoked == that!!.access_revoked

    }

    override fun hashCode(): Int {
        return if (access_revoked) 1 else 0
    }
}
