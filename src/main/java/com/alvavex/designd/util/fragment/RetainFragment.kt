/*
 * Holds one object of type T in a headless fragment found by tag, adding that fragment to the
 * FragmentManager only when no fragment is registered under the tag.
 */
package com.alvavex.designd.util.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class RetainFragment<T> : Fragment() {
    var retainObject: T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance, and with it retainObject, when the host activity is recreated.
        retainInstance = true
    }

    companion object {
        fun <T> findOrCreateRetainFragment(fm: FragmentManager, tag: String): RetainFragment<T> {
            @Suppress("UNCHECKED_CAST") var fragment: RetainFragment<T>? = fm.findFragmentByTag(tag) as RetainFragment<T>?

            if (fragment == null) {
                fragment = RetainFragment()
                fm.beginTransaction().add(fragment, tag).commit()
            }

            return fragment
        }
    }
}
