/*
 * Backs the issue grid. The init block installs an IssueFilter keyed by one of the Int constants
 * below, and onFilterResults swaps in each result set and redraws the grid.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import com.alvavex.svenbenny.whitelabelapplication.IssueFilter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import java.util.TreeSet

class IssueGridViewAdapter(context: Context, data: Set<ProductInfo>) : BaseIssueGridViewAdapter<Int>(context, data) {

    init {
        setFilter(IssueFilter(this, context))
    }

    override fun onFilterResults(constraint: Int?, filterResults: TreeSet<ProductInfo>?) {
        mFilteredData.clear()
        // Null results leave the grid empty rather than keeping the previous items.
        if (filterResults != null) {
            mFilteredData.addAll(filterResults)
        }
        notifyDataSetChanged()
    }

    companion object {

        val FILTER_ALL = 0
        val FILTER_ENTITLED = 1
        val FILTER_PAID = 2
        val FILTER_DOWNLOADED = 3
        val FILTER_ISSUES_GRID = 4
    }
}
