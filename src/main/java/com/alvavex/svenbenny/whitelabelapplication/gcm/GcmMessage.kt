/*
 * Gson model for a push payload: optional text plus an optional issue with id and title. The
 * getters return -1 or null without an issue, which selects the notification link and text.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import com.google.gson.annotations.SerializedName

class GcmMessage internal constructor() {
    /**
     * Text of the push message notification
     */
    @SerializedName("message")
    var message: String? = null
    @SerializedName("issue")
    var issue: Issue? = null


    fun getIssueId(): Long {
        return if (issue != null) issue!!.id else -1
    }

    fun getIssueTitle() : String? {
        return if (issue != null) issue!!.title else null
    }
    /**
     * Issue referenced by a push message
     */
    class Issue internal constructor() {
        @SerializedName("id")
        var id: Long = 0
        @SerializedName("title")
        var title: String? = null
    }
}
