/*
 * Shared RxJava error handler that logs a failed category fetch under the IssuePreviewFragment log
 * tag.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import rx.functions.Action1

class CategoryErrorLogger {
    companion object {
        val ERROR_LOGGER: Action1<Throwable> = Action1 { error -> LogUtils.e(IssuePreviewFragment.LOG_TAG, "Unable to get categories", error) }
    }
}
