/*
 * Shows issues in a grid keyed by an Int constraint that each subclass supplies. The adapter is
 * built from the product list's filtered data and needs an attached context.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

abstract class IssueGridViewFragment : BaseIssueGridViewFragment<Int>() {

    override fun createAdapter(products: ProductList): BaseIssueGridViewAdapter<Int> {
        return IssueGridViewAdapter(context!!, products.filteredData)
    }

    abstract override val constraint: Int?
}
