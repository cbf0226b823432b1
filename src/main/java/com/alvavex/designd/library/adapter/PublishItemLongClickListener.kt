/*
 * Passes a long press to the adapter's optional onItemLongClick callback and returns its answer,
 * so the callback decides whether the press is consumed. A holder with no position returns false.
 */
package com.alvavex.designd.library.adapter

import android.view.View
import com.alvavex.designd.library.view.holder.PublishViewHolder

class PublishItemLongClickListener(val holder: PublishViewHolder, val adapter: PublishAdapter) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        // A null callback yields null here, which falls through to false so the long click is not
        // consumed.
        val position = holder.adapterPosition
        if (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return false
        adapter.onItemLongClick?.invoke(holder, adapter.data[position])?.let {
            return it
        }
        return false
    }
}
