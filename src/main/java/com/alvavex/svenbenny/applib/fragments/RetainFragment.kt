/*
 * Keeps one object alive across configuration changes by storing it in a view-less fragment that
 * retains itself, found again through its tag in a FragmentManager.
 */
package com.alvavex.svenbenny.applib.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * @suppress
 *
 * This Fragment holds a single object and retains itself across configuration changes.
 */
class RetainFragment<T> : Fragment() {
    var retainObject: T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // retain this fragment
        retainInstance = true
    }

    companion object {
        /**
         * Returns the fragment registered under tag, or adds a new empty one under that tag.
         * Because of erasure, T is not checked at runtime.
         */
        fun <T> findOrCreateRetainFragment(fm: FragmentManager, tag: String): RetainFragment<T> {
            // A different fragment class under the same tag makes this cast throw
            // ClassCastException.
            var fragment: RetainFragment<T>? = fm.findFragmentByTag(tag) as RetainFragment<T>?

            if (fragment == null) {
                fragment = RetainFragment<T>()
                fm.beginTransaction().add(fragment, tag).commit()
            }

            return fragment as RetainFragment<T>
        }
    }
}
