/*
 * Holds a mutable Long id and an Int download value, both zero until assigned.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class DownloadFeaturedContentEvent {
    var id: Long = 0L
    var download: Int = 0
}
