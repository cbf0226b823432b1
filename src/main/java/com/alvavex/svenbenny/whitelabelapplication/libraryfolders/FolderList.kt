package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.database.DataSetObservable
import android.database.DataSetObserver

/**
 * A list of arbitrary items guarded by one lock, with a DataSetObservable so observers can be told
 * when the contents change. Changing the list does not notify observers; callers must call
 * notifyDataSetChanged or notifyDataSetInvalidated themselves.
 */
class FolderList() : Iterable<Any> {
    /**
     * Used to lock access to [mData].
     */
    val mDataLock = Any()
    /**
     * The [DataSetObservable] to publish notifications of products data changes.
     */
    val mDataSetObservable = DataSetObservable()
    /**
     * The [MutableList] of product objects that this list contains.
     */
    val mData: MutableList<Any>


    init {
        /*
         * Initialize the products data.
         */
        mData = ArrayList<Any>()
    }

    /**
     * Adds a product to this list.
     *
     * @param p The product to be added.
     * @return `true` if the insertion succeeded, `false` otherwise.
     */
    fun add(p: Any): Boolean {
        // Every mutating call synchronizes on mDataLock, so adds and removes from different
        // threads do not interleave.
        synchronized(mDataLock) {
            return mData.add(p)
        }
    }

    /**
     * Adds one or more product objects as an atomic operation.
     *
     * @param products The List of one or more product objects to be
     * added to this list.
     * @return `true` if this list changed, `false` otherwise.
     */
    fun addAll(products: List<Any>?): Boolean {
        synchronized(mDataLock) {
            // A null argument throws NullPointerException here, inside the lock, and the list
            // stays unchanged.
            return mData.addAll(products!!)
        }
    }

    /**
     * Clears all product objects from this list.
     */
    fun clear() {
        // An empty list returns early without taking the lock.
        if (mData.isEmpty()) {
            return
        }
        synchronized(mDataLock) { mData.clear() }
    }

    /**
     * Returns the backing list itself, not a copy, so callers see later changes made through this
     * class.
     */
    val data: MutableList<Any>
        get() = mData

    /**
     * Iterates the live backing list without holding mDataLock. A concurrent add or remove can
     * make the iterator throw ConcurrentModificationException.
     */
    override fun iterator(): Iterator<Any> {
        return mData.iterator()
    }

    fun notifyDataSetChanged() {
        // Calls onChanged on every registered observer, synchronously and on the calling thread.
        mDataSetObservable.notifyChanged()
    }

    fun notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated()
    }

    /**
     * Puts a product into this list.
     *
     * @param p The product to put.
     * @return `true` if the put operation succeeded, `false` otherwise.
     */
    fun put(p: Any): Boolean {
        synchronized(mDataLock) {
            // Returns true when the first add succeeds. Only if add reports no change is the item
            // removed and added again, which moves it to the end.
            return if (!mData.add(p)) {
                if (!mData.remove(p)) {
                    false
                } else mData.add(p)
            } else true
        }
    }

    /**
     * Register an observer that is called when changes happen to the products
     * data set.
     *
     * @param observer the [DataSetObserver] to be called back.
     */
    fun registerDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.registerObserver(observer)
    }

    /**
     * Removes a product from this list.
     *
     * @param p The product to be removed.
     * @return `true` if the removal succeeded, `false` otherwise.
     */
    fun remove(p: Any): Boolean {
        synchronized(mDataLock) {
            return mData.remove(p)
        }
    }

    /**
     * Removes one or more product objects as an atomic operation.
     *
     * @param products The List of one or more product objects to be
     * removed from this list.
     * @return `true` if this list changed, `false` otherwise.
     */
    fun removeAll(products: List<Any>): Boolean {
        synchronized(mDataLock) {
            // Removes every element equal to any item in products, including duplicates.
            return mData.removeAll(products)
        }
    }

    /**
     * Unregister an observer that is called when changes happen to the
     * products data set.
     *
     * @param observer the [DataSetObserver] to unregister.
     */
    fun unregisterDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.unregisterObserver(observer)
    }
}
