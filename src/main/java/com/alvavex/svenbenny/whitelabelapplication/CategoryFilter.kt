/*
 * Narrows the issues held by a CategoryAdapter to those whose ids the given Category lists, then,
 * when the app_enable_language resource is true, to the issue ids stored through
 * SharedPrefManager. performFiltering builds the sorted result in FilterResults, and
 * publishResults passes it with the constraint to the adapter's onFilterResults. When
 * isLanguageEmpty reports true the result is empty; when the stored id set is null or empty, only
 * the category match applies.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.widget.Filter
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryAdapter
import java.util.TreeSet
import net.niiranen.genericfilter.GenericFilter

/**
 * Filters the issues of a CategoryAdapter by category and, when enabled, by language
 */

class CategoryFilter(
        private val mAdapter: CategoryAdapter,
        private val context: Context
) : GenericFilter<Category>() {


    override fun performFiltering(constraint: Category?): Filter.FilterResults {
        val results = Filter.FilterResults()
        // Works on a new TreeSet built from the adapter's set rather than on the set itself.
        val issues = TreeSet(mAdapter.set)

        if (!issues.isEmpty() && constraint != null) {
            val filteredIssues = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)

            for (item in issues) {
                // Throws if the category's issue_ids is null.
                if (constraint.issue_ids!!.contains(item.id)) {
                    filteredIssues.add(item)
                }
            }

            val showLanguageSpecific = context.getResources().getBoolean(R.bool.app_enable_language)

            if (showLanguageSpecific) {
                val languageIssueIds = SharedPrefManager.getInstance(context)
                        .getIssueIds() as MutableSet<String?>?

                if (SharedPrefManager.getInstance(context).isLanguageEmpty()) {
                    filteredIssues.clear()

                    results.count = filteredIssues.size
                    results.values = filteredIssues
                } else {
                    if (languageIssueIds != null && !languageIssueIds.isEmpty()) {
                        val filteredIssuesByLanguage = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
                        for (localItem in filteredIssues) {
                            for (item in languageIssueIds) {
                                // Stored ids are strings, so "42" matches an issue with id 42; a
                                // non-numeric string makes toLong throw.
                                if (item != null && item.toLong() == localItem.id) {
                                    filteredIssuesByLanguage.add(localItem)
                                }
                            }
                        }

                        results.count = filteredIssuesByLanguage.size
                        results.values = filteredIssuesByLanguage
                    } else {
                        results.count = filteredIssues.size
                        results.values = filteredIssues
                    }
                }
            } else {
                results.count = filteredIssues.size
                results.values = filteredIssues
            }
        } else {
            // values stays null here, so the adapter receives null rather than an empty set.
            results.count = 0
        }
        return results
    }

    override fun publishResults(constraint: Category, filterResults: Filter.FilterResults) {
        val tempNewsItems = filterResults.values
        // The safe cast turns any values that are not a TreeSet into null.
        @Suppress("UNCHECKED_CAST")
        mAdapter.onFilterResults(constraint, tempNewsItems as? TreeSet<ProductInfo>)
    }

}
