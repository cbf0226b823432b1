/*
 * Rx error callback that logs any throwable as an error under the activity log tag, with a fixed
 * consent-failure message.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import rx.functions.Action1

object ConsentErrorAction : Action1<Throwable> {
    override fun call(e: Throwable) {
        LogUtils.e(WhiteLabelActivity.LOG_TAG, "Unable to get consent", e)
    }
}
