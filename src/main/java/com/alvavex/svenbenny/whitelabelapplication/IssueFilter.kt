/*
 * Filters the adapter's issues by an integer constraint and, when the language setting is on,
 * narrows them further to issue ids stored in shared preferences. performFiltering builds a
 * TreeSet ordered by the product comparator, and publishResults hands it back to the adapter's
 * onFilterResults.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.widget.Filter
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter.Companion.FILTER_DOWNLOADED
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter.Companion.FILTER_ENTITLED
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter.Companion.FILTER_ISSUES_GRID
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter.Companion.FILTER_PAID
import java.util.TreeSet
import net.niiranen.genericfilter.GenericFilter

class IssueFilter(val mAdapter: IssueGridViewAdapter, val context: Context) : GenericFilter<Int>() {

  override fun performFiltering(constraint: Int?): Filter.FilterResults {
    val results = Filter.FilterResults()

    // The loop runs over a copy of the adapter's set rather than the adapter's own collection.
    val set = TreeSet(mAdapter.set)
    // On empty input, values stays unset, so the adapter receives null rather than an empty set.
    if (set.isEmpty()) {
      results.count = 0
      return results
    }

    // The comparator also decides duplicates: products it ranks equal are kept once.
    val filtered = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
    // Each constraint branch ends in continue, so only one rule applies per product; a null or
    // unrecognised constraint keeps every product.
    for (productInfo in set) {

      // Apply Entitlement type  filter
      if (constraint != null && constraint == FILTER_ENTITLED) {
        if (productInfo.isEntitled) {
          // Add only entitled issue
          filtered.add(productInfo)
        }
        continue
      }

      if (constraint != null && constraint == FILTER_PAID) {
        if (!productInfo.isEntitled) {
          // Add only paid issue
          filtered.add(productInfo)
        }
        continue
      }

      // Apply Download filter
      if (constraint != null && constraint == FILTER_DOWNLOADED) {
        if (productInfo.state == ProductInfo.STATE_READY) {
          filtered.add(productInfo)
        }// Add only downloaded issue
        continue
      }

      // Apply issue display filter
      if (constraint != null && constraint == FILTER_ISSUES_GRID) {
        if (productInfo.displayInIssuesGridView()) {
          // Issues of type 1 are shown only when not entitled
          if (productInfo.type == 1) {
            if (!productInfo.isEntitled) {
              filtered.add(productInfo)
            }
          } else {
            filtered.add(productInfo)
          }
        }
        continue
      }

      // By default add all
      filtered.add(productInfo)
    }

    if (context.resources.getBoolean(R.bool.app_enable_language)) {
      val list = SharedPrefManager.getInstance(context).issueIds as MutableSet<String?>?
      if (SharedPrefManager.getInstance(context).isLanguageEmpty()) {
        filtered.clear()
        results.count = filtered.size
        results.values = filtered
      } else {
        // A null or empty id list skips id filtering and keeps the filtered set as is.
        if (list != null && !list.isEmpty()) {
          val newList = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
          for (productInfo in filtered) {
            for (aList in list) {
              if (aList != null) {
                // Stored ids are strings, so each is parsed to a Long before comparing with the
                // product id.
                if (java.lang.Long.parseLong(aList) == productInfo.id) {
                  newList.add(productInfo)
                }
              }
            }
          }
          results.count = newList.size
          results.values = newList
        } else {
          results.count = filtered.size
          results.values = filtered
        }
      }
    } else {
      results.count = filtered.size
      results.values = filtered
    }


    return results
  }

  override fun publishResults(constraint: Int?, filterResults: Filter.FilterResults) {
    // The constraint must be non-null here, and any values that are not a TreeSet reach the
    // adapter as null.
    mAdapter.onFilterResults(constraint!!, filterResults.values as? TreeSet<ProductInfo>)
  }

}
