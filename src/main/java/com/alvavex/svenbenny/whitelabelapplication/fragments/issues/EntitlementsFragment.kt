package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

@SuppressLint("ValidFragment")
class EntitlementsFragment : IssueGridViewFragment {

    /**
     * getConstraint - return the constraint for the given adapter
     *
     */
    override val constraint: Int?
        get() = IssueGridViewAdapter.FILTER_ENTITLED



    /**
     * onDestroyView - on the destroy of the view on the fragment clear the adapter
     */
    override fun onDestroyView() {
        // remove the adapter from the grid view
        mIssueGridView.adapter = null
        // The grid's adapter is detached before the view is destroyed, because the adapter
        // outlives the view and would otherwise keep the old RecyclerView attached to it.
        super.onDestroyView()
    }

    override fun reachedListViewTop(enabled: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(enabled)
    }

    /**
     * Required for system recreation. The title set by the other constructor is not restored after
     * recreation.
     */
    constructor()

    @SuppressLint("ValidFragment")
    constructor(title: String) : this() {
        mTitle = title
    }

}
