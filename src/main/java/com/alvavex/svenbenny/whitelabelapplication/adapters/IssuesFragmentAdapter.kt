/*
 * Feeds a view pager with three fixed issue tabs followed by one tab per category. The constructor
 * adds the all, entitlement and downloaded tabs with titles from string resources. setCategories
 * or setRefreshedCategories then append a CategoryFragment per category and call
 * notifyDataSetChanged. Each list entry is both a TitleFragment, which supplies the tab title, and
 * a Fragment, which getItem casts to. saveState stores the current Categories as Gson JSON, and
 * restoreState reads it back and rebuilds the category tabs through setCategories.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssueFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.DownloadedIssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.EntitlementsFragment

class IssuesFragmentAdapter(c: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
    /**
     * Each page implements this so getPageTitle can ask it for its tab text; a null title gives an
     * untitled tab.
     */
    interface TitleFragment {
        fun getTitle(): String?
    }

    /**
     * Last categories applied; compared with equals to skip rebuilds and written out as JSON by
     * saveState.
     */
    private var mCategories: Categories? = null
    /**
     * Page order is the three fixed tabs first, then category tabs; every entry must also be a
     * Fragment or getItem throws ClassCastException.
     */
    private val mFragmentList: ArrayList<TitleFragment> = ArrayList()

    init {
        mFragmentList.add(AllIssueFragment(c.resources.getString(R.string.all_issues_title)))
        mFragmentList.add(
            EntitlementsFragment(
                c.resources.getString(
                    R.string.my_issues_title
                )
            )
        )
        mFragmentList.add(DownloadedIssuesFragment(c.resources.getString(R.string.downloaded_issues_title)))
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position] as Fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentList[position].getTitle()
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        super.restoreState(state, loader)
        // Only a Bundle carries saved categories; any other state leaves just the three fixed
        // tabs.
        if (state !is Bundle) {
            return
        } else {
            val bundle = state as? Bundle
            // The key is absent when no categories had been set at save time.
            if (bundle!!.containsKey(CATEGORIES_KEY)) {
                setCategories(sGson.fromJson(bundle.getString(CATEGORIES_KEY), Categories::class.java))
            }
        }
    }

    override fun saveState(): Parcelable? {
        val bundle = Bundle()
        if (mCategories != null) {
            bundle.putString(CATEGORIES_KEY, sGson.toJson(mCategories))
        }
        return bundle
    }

    fun setCategories(categories: Categories) {
        // The first call only appends; later calls remove the old category tabs first, unless the
        // new value equals the current one.
        if (mCategories != null) {
            if (mCategories == categories) {
                return
            }
            run {
                // Walks backwards so removeAt does not shift indexes still to visit; with size 5
                // and category tabs at 3 and 4, index 4 is removed, then 3.
                var i = mFragmentList.size - 1
                while (i >= 0) {
                    val fragment = mFragmentList[i]
                    if (fragment is CategoryFragment) {
                        mFragmentList.removeAt(i)
                    }
                    i--
                }
            }
        }
        mCategories = categories
        // A null categories list throws here, after mCategories has already been replaced.
        for (category in categories!!.categories!!) {
            mFragmentList.add(CategoryFragment(category))
        }
        notifyDataSetChanged()
    }

    /**
     * Same result as setCategories, but the new list is built aside and swapped in with clear and
     * addAll, keeping the fixed tabs in order; an equal value returns before any work.
     */
    fun setRefreshedCategories(categories: Categories) {
        val refreshFragmentList = ArrayList<TitleFragment>()
        if (mCategories == categories) {
            return
        }
        run {
            var i = 0
            val n = mFragmentList.size
            while (i < n) {
                val titleFragment: TitleFragment
                try {
                    titleFragment = mFragmentList[i]
                    if (titleFragment is CategoryFragment) {
                        //remove catagoryfragment
                    } else {
                        refreshFragmentList.add(titleFragment)
                    }
                } catch (e: Exception) {
                }
                i++
            }
        }
        for (category in categories.categories!!) {
            refreshFragmentList.add(CategoryFragment(category))
        }
        mFragmentList.clear()
        mFragmentList.addAll(refreshFragmentList)
        mCategories = categories
        notifyDataSetChanged()
    }

    override fun getItemPosition(`object`: Any): Int {
        // Makes the pager treat every page as changed after notifyDataSetChanged, so replaced
        // category tabs are not reused at their old positions.
        return POSITION_NONE
    }


    companion object {
        private const val CATEGORIES_KEY = "categories"
        internal val sGson : Gson =  GsonBuilder().create()
    }
}
