package com.alvavex.svenbenny.whitelabelapplication.views

import android.util.SparseArray
import android.view.View

object ViewHolder {
    /**
     * Pick a child view of [view] by its id, caching lookups in the view's tag.
     * @param view the parent view
     * @param id the id of the desired child
     * @param T automatically-inferred type of the child
     * @return the child view with the given id
     */
    operator fun <T : View?> get(view: View, id: Int): T? {
        // The cache lives in the parent's tag; a tag of any other type is replaced by the cache.
        var viewHolder = view.tag as? SparseArray<View?>
        if (viewHolder == null) {
            viewHolder = SparseArray()
            view.tag = viewHolder
        }
        var childView = viewHolder[id]
        // Misses are looked up again each call, since a null result from findViewById is stored as
        // null.
        if (childView == null) {
            childView = view.findViewById(id)
            viewHolder.put(id, childView)
        }
        // Unchecked cast: asking for the wrong type fails only where the result is used.
        return childView as T
    }
}
