/*
 * Shows the issues that belong to one Category, which is also the filter constraint passed to a
 * CategoryAdapter. The category constructor sets both the title and the category. The category is
 * saved as JSON in the instance state and read back in onCreate, so that a fragment re-created
 * through the no-argument constructor can still filter before onResume applies the filter.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint
import android.os.Bundle

import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryAdapter

@SuppressLint("ValidFragment")
class CategoryFragment : BaseIssueGridViewFragment<Category> {
    private var mCategory: Category? = null
    var categoryAdapter: CategoryAdapter? = null
    var products: ProductList? = null

    override fun reachedListViewTop(enabled: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(enabled)
    }

    /**
     * Keeps the product list and builds the adapter over its filtered data. It needs an attached
     * context, because this.context is dereferenced with !!.
     */
    override fun createAdapter(products: ProductList): BaseIssueGridViewAdapter<Category> {
        this.products = products
        categoryAdapter = CategoryAdapter(this.context!!, this.products!!.filteredData)
        return categoryAdapter!!
    }

    override val constraint: Category?
        get() = mCategory

    @SuppressLint(value = ["ValidFragment"])
    constructor(category: Category) : this() {
        mTitle = category.name
        mCategory = category
    }

    /**
     * Swaps the stored list reference and asks an existing adapter to redraw. Before createAdapter
     * has run, only the reference changes.
     */
    fun setDataToRefresh(products: ProductList) {
        this.products = products
        if (this.categoryAdapter != null) {
            this.categoryAdapter!!.notifyDataSetChanged()
        }
    }

    constructor()

    companion object {
        const val CATEGORY_KEY = "category"

        internal val sGson = GsonBuilder().create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate, which has already built the adapter. The restored
        // category therefore first takes effect when onResume filters.
        if ((savedInstanceState?.containsKey(CATEGORY_KEY) == true)) {
            mCategory = sGson.fromJson(
                savedInstanceState.getString(
                    CATEGORY_KEY
                ), Category::class.java
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null category is also written, and Gson serializes it as the JSON null literal.
        outState.putString(CATEGORY_KEY, sGson.toJson(mCategory))
    }
}
