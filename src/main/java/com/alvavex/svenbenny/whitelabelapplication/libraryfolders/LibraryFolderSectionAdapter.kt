/*
 * Supplies a ViewPager with two fragment pages, a LibraryViewFragment at position 0 and a
 * LibraryFolderDownloadedIssues at position 1, titled from a string array resource. The
 * four-argument constructor stores existing fragment instances that getItem then returns;
 * otherwise getItem creates new ones. isViewFromObject records the latest fragment of each type in
 * companion fields shared by all instances.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.R

class LibraryFolderSectionAdapter : FragmentPagerAdapter {

    /**
     * The titles array must hold at least this many entries, or getPageTitle throws an index
     * error.
     */
    private val NUM_ITEMS = 2
    var titles: Array<String>?

    private val mActivity: Activity
    var libraryFragment: LibraryViewFragment? = null
    var libFolderDownloadedIssues: LibraryFolderDownloadedIssues? =
        null

    /**
     * Runs the two-argument constructor first, which loads titles, then stores the supplied
     * fragments.
     */
    constructor(mActivity: Activity, fm: FragmentManager, libraryViewFragment: LibraryViewFragment, libDownloadedIssues: LibraryFolderDownloadedIssues):this(mActivity, fm) {

        this.libraryFragment = libraryViewFragment
        this.libFolderDownloadedIssues = libDownloadedIssues
    }
    constructor(mActivity: Activity, fm: FragmentManager): super(fm) {
        this.mActivity = mActivity
        titles = mActivity.resources.getStringArray(R.array.titles_array)
    }

    override fun getCount(): Int {
        return NUM_ITEMS
    }

    override fun getItem(position: Int): Fragment {
        when (position){
            0 -> return if(libraryFragment != null) libraryFragment!!  else LibraryViewFragment()
            1 -> if(libFolderDownloadedIssues != null) return libFolderDownloadedIssues!!  else return LibraryFolderDownloadedIssues()
            else -> return null!!
        }
    }

    override fun getItemPosition(obj: Any): Int {
        return super.getItemPosition(obj)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles!![position]
    }

    /**
     * Besides the view check, each call stores the given fragment in the matching companion field.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        if(obj is LibraryViewFragment) {
            libFrag = obj
        }
        else if (obj is LibraryFolderDownloadedIssues) {
            downloadedFrag = obj
        }

        return super.isViewFromObject(view, obj)
    }

    companion object {
        var libFrag: LibraryViewFragment? = null
        var downloadedFrag: LibraryFolderDownloadedIssues? = null
    }
}
