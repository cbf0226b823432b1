/*
 * Grid adapter over a set of products that filters them by Category through a CategoryFilter
 * installed at construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.CategoryFilter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import java.util.TreeSet

class CategoryAdapter(context: Context, data: Set<ProductInfo>) : BaseIssueGridViewAdapter<Category>(context, data) {

    init {
        filter = CategoryFilter(this, context)
    }

    /**
     * Replaces the shown items with the filter results, leaving the list empty when the results
     * are null, then refreshes the view.
     */
    override fun onFilterResults(filterCriteria: Category?, filterResults: TreeSet<ProductInfo>?) {
        mFilteredData.clear()
        if (filterResults != null)
            mFilteredData.addAll(filterResults)
        notifyDataSetChanged()
    }
}
