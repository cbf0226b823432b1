/*
 * Task failure callback that only logs the exception as an error under the activity tag; nothing
 * is rethrown or retried.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.google.android.gms.tasks.OnFailureListener
import com.alvavex.svenbenny.mibkit.utils.LogUtils

object DynamicLinkFailureListener : OnFailureListener {
    override fun onFailure(error: Exception) {
        LogUtils.e(WhiteLabelActivity.LOG_TAG, "getDynamicLink:onFailure", error)
    }
}
