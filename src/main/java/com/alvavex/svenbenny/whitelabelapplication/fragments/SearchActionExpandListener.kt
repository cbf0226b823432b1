/*
 * Posts a SearchEvent on the default EventBus whenever the search action view expands or
 * collapses; collapsing also drops the product filter and the remembered search text.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.view.MenuItem
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import de.greenrobot.event.EventBus

class SearchActionExpandListener : MenuItem.OnActionExpandListener {

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        EventBus.getDefault().post(SearchEvent(false))
        IssueManager.getInstance()!!.filterProducts(null)
        IssuesFragment.mSearchedstring = null
        // Returning true lets the collapse go ahead.
        return true
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        EventBus.getDefault().post(SearchEvent(true))
        return true
    }
}
