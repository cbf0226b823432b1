/*
 * Issue grid fragment whose filter constraint is always IssueGridViewAdapter.FILTER_DOWNLOADED.
 * Reaching the top of the list toggles pull-to-refresh on the host AlvaVexActivity, and the title
 * constructor sets mTitle for the tab.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

@SuppressLint("ValidFragment")
class DownloadedIssuesFragment : IssueGridViewFragment {

    override val constraint: Int?
        get() = IssueGridViewAdapter.FILTER_DOWNLOADED


    override fun reachedListViewTop(enabled: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(enabled)
    }

    constructor()

    @SuppressLint("ValidFragment")
    constructor(title: String) : this() {
        mTitle = title
    }


}
