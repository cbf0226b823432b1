/*
 * Carries one flag, access_revoked, which stays false unless parsed data sets it.
 */
package com.alvavex.svenbenny.serviceplus.pojos

class CheckAccess {
    var access_revoked: Boolean = false
        private set
}
