package com.alvavex.svenbenny.whitelabelapplication.fingerprint

/**
 * Only one stage is defined for the fingerprint flow.
 */
internal enum class Stage {
    FINGERPRINT
}
