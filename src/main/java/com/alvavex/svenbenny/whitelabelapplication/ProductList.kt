package com.alvavex.svenbenny.whitelabelapplication

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.text.TextUtils
import android.widget.Filter
import android.widget.Filterable

import java.util.Collections
import java.util.TreeSet
import java.util.concurrent.ConcurrentSkipListSet
import java.util.regex.Pattern

/**
 * A read-write limited collection of `ProductInfo` objects. This
 * collection is sorted by `ProductInfo.getType()` then by
 * `ProductInfo.getId()`.
 *
 * @see ProductTypeIdComparator
 */
class ProductList : Iterable<ProductInfo>, Filterable {
    private val mDataLock = Any()
    private val mDataSetObservable = DataSetObservable()
    /**
     * Both sets order and deduplicate by type and id only. Two products with the same type and id
     * count as one element whatever their other fields are.
     */
    private val mData: MutableSet<ProductInfo> = ConcurrentSkipListSet(sComparator)
    private val mFilteredData: MutableSet<ProductInfo> = ConcurrentSkipListSet(sComparator)
    private val mFilter = ProductSearchFilter()

    /**
     *
     * Add a single product to the set if it does not already exist.
     *
     * @param p a single product to be added
     * @return true if added, or false if the set already contained the item.
     * @see java.util.concurrent.ConcurrentSkipListSet.add
     */
    fun add(p: ProductInfo): Boolean {
        synchronized(mDataLock) {
            return mData.add(p)
        }
    }

    /**
     *
     * Add all `ProductInfo` objects specified in the provided
     * collection.
     *
     * @param products a collection of items to be added
     * @return true if added, or false if the set already contained the item
     * @see java.util.concurrent.ConcurrentSkipListSet.addAll
     */
    fun addAll(products: Collection<ProductInfo>): Boolean {
        synchronized(mDataLock) {
            return mData.addAll(products)
        }
    }

    /**
     * Clears all elements from this list. The collection will be empty after
     * this method returns.
     */
    fun clear() {
        // The emptiness check runs outside the lock, so a concurrent add can land between the
        // check and the clear.
        if (!mData.isEmpty()) {
            synchronized(mDataLock) {
                mData.clear()
            }
        }
    }

    /**
     *
     * Retrieve the data stored in this list as an unmodifiable set.
     *
     * @return the unmodifiable set that backs this `ProductList`
     * @see Collections.unmodifiableSet
     */
    val data: Set<ProductInfo>
        get() {
        // This is a live read-only view, not a copy, so later changes show through it.
        return Collections.unmodifiableSet(mData)
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     *
     * Retrieve the filtered data stored in this list as an unmodifiable set.
     *
     * @return the unmodifiable set that backs this `ProductList`
     * @see Collections.unmodifiableSet
     */
    val filteredData: Set<ProductInfo>
        get() {
        return Collections.unmodifiableSet(mFilteredData)
    }

    /**
     * This is a linear scan even though the set is keyed by type and id.
     */
    fun getProductItem(id: Long, type: Int): ProductInfo? {
        for (mProduct in mData) {
            if (mProduct.id == id) {
                if (mProduct.type == type) {
                    return mProduct
                }
            }
        }
        return null
    }

    /**
     * Get a read-only iterator across the elements in this collection.
     *
     * @return a read-only iterator across all elements
     * @see java.util.concurrent.ConcurrentSkipListSet.iterator
     */
    override fun iterator(): Iterator<ProductInfo> {
        // The iterator is weakly consistent. It never throws on concurrent changes but may or may
        // not see them.
        return mData.iterator()
    }

    /**
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    fun notifyDataSetChanged() {
        mDataSetObservable!!.notifyChanged()
    }

    /**
     * Notifies the attached observers that the underlying data is no longer
     * valid or available.
     */
    fun notifyDataSetInvalidated() {
        mDataSetObservable!!.notifyInvalidated()
    }

    /**
     *
     * Add a single product to the set, replacing the stored item if an equal
     * one is already present.
     *
     * @param p a single product to be added
     * @return true if added or replaced, or false if the existing item could not be removed
     * @see java.util.concurrent.ConcurrentSkipListSet.add
     * @see .add
     */
    fun put(p: ProductInfo): Boolean {
        synchronized(mDataLock) {
            // A failed add means an item with the same type and id is stored. It is removed and
            // re-added so that the new instance replaces the old one.
            if (!mData!!.add(p)) {
                return if (!mData!!.remove(p)) {
                    false
                } else mData!!.add(p)
            }
            return true
        }
    }

    /**
     * Adds an observer to be notified when the backing collection changes.
     * @param observer to be added
     */
    fun registerDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable!!.registerObserver(observer)
    }

    /**
     *
     * Remove a single product from the set if it exists.
     *
     * @param p a single product to be removed
     * @return true if removed, or false if the set did not contain the item
     * @see java.util.concurrent.ConcurrentSkipListSet.remove
     */
    fun remove(p: ProductInfo): Boolean {
        synchronized(mDataLock) {
            return mData.remove(p)
        }
    }

    /**
     *
     * Remove all products specified in the collection provided.
     *
     * @param products a collection of items to be removed
     * @return true if any items were removed, or false if the set did not
     * contain any of the items
     * @see java.util.concurrent.ConcurrentSkipListSet.removeAll
     */
    fun removeAll(products: Collection<ProductInfo>): Boolean {
        synchronized(mDataLock) {
            return mData.removeAll(products)
        }
    }

    /**
     * Removes an observer from receiving messages about changes to the backing
     * collection.
     * @param observer to be removed
     */
    fun unregisterDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable!!.unregisterObserver(observer)
    }

    /**
     * Cause the filter on this collection to reapply.
     */
    fun updateFilter() {
        // This reruns the filter with the last constraint. The initial value is empty, which
        // republishes the full data.
        mFilter.filter(mFilter.mConstraint)
    }

    /**
     * Find the product stored in the given issue directory.
     */
    fun getProductItem(issueDirectory: String): ProductInfo? {
        for (mProduct in mData) {
            if (issueDirectory == mProduct.issueDirectory) {
                return mProduct
            }
        }
        return null
    }

    /**
     * A filtering mechanism for [ProductList]. Matches the constraint against
     * each product's title and description.
     */
    inner class ProductSearchFilter : Filter() {
        var mConstraint: CharSequence = ""

        override fun performFiltering(returnKey: CharSequence?): FilterResults {
            val results = FilterResults()
            // The constraint is remembered even when it is empty, so updateFilter can repeat it.
            mConstraint = returnKey ?: ""
            if (TextUtils.isEmpty(returnKey)) {
                // An empty constraint returns empty results. publishResults then copies all of the
                // data.
                return results
            }

            // Pattern.quote makes regex characters in the search text match literally. The search
            // text is matched against the title and description joined by a newline.
            val filterPattern = "(?i:.*${Pattern.quote(returnKey.toString())}.*)" // case insensitive
            val pattern = Pattern.compile(filterPattern)

            val subset = TreeSet(sComparator)
            for (candidate in mData) {
                val text = candidate.title + "\n" + candidate.description
                if (pattern.matcher(text).find()) {
                    subset.add(candidate)
                }
            }
            results.values = subset
            results.count = subset.size
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The filtered set is cleared before it is refilled, so readers can briefly see it
            // empty or half filled.
            mFilteredData.clear()
            if (TextUtils.isEmpty(constraint)) {
                synchronized(mDataLock) {
                    mFilteredData.addAll(mData)
                }
            } else if (results.count != -1 && results.values != null) {
                mFilteredData.addAll(results.values as Collection<ProductInfo>)
            }
            notifyDataSetChanged()
        }
    }

    companion object {

        val sComparator: Comparator<ProductInfo> = ProductTypeIdComparator.instance
    }
}
