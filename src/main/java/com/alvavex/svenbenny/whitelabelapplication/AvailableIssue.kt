package com.alvavex.svenbenny.whitelabelapplication

/**
 * An issue the backend lists as available, in the older issue API: where to download it, when it
 * was published, the user's status for it and whether it was read.
 */
class AvailableIssue(
        var productId: Long = -1,
        var downloadURL: String? = null,
        var publicationDate: String? = null,
        var userStatus: Int = 0,
        val issueDirectory: String? = null,
        var read: Boolean = false)
