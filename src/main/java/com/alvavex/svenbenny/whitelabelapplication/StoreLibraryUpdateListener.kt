/*
 * Update callback for the activity held by the service connection. When that activity's store
 * library fragment is an IssuesFragment, it tells the pager adapter that its data changed, so the
 * pages are rebuilt. Any other fragment, or a null pager or adapter, makes the call a no-op.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment

class StoreLibraryUpdateListener(private val connection: ActivityFulfillmentServiceConnection
) : Listeners.UpdateUI {
    override fun update() {
        val activity = connection.activity
        if (activity.storeLibraryFragment is IssuesFragment) {
            val currentFragment = activity.storeLibraryFragment as IssuesFragment
            val viewPager = currentFragment.mPager
            if (viewPager != null) {
                viewPager.adapter?.notifyDataSetChanged()
            }
        }
    }
}
