/*
 * RxJava error handler that logs a failed fetch under the IssuesFragment tag, with the message
 * chosen by kind (0 for languages, 1 for categories). The companion holds one shared instance for
 * each kind.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import rx.functions.Action1

class IssuesErrorLogger(private val kind: Int) : Action1<Throwable> {

    override fun call(error: Throwable) {
        when (kind) {
            0 -> LogUtils.e(IssuesFragment.LOG_TAG, "Unable to get languages", error)
            1 -> LogUtils.e(IssuesFragment.LOG_TAG, "Unable to get categories", error)
            else -> throw NullPointerException()
        }
    }

    companion object {


        val LANGUAGE_ERROR_LOGGER = IssuesErrorLogger(0)

        val CATEGORY_ERROR_LOGGER = IssuesErrorLogger(1)
    }
}
