/*
 * Stages of the fingerprint flow; FINGERPRINT is the only one.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

enum class Stage {
    FINGERPRINT
}
