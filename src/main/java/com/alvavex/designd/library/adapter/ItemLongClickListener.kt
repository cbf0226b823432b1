/*
 * Passes a long press on a row to onItemLongClick, whose result says whether the press was
 * consumed.
 */
package com.alvavex.designd.library.adapter

import android.view.View

import com.alvavex.designd.library.view.holder.LocalIssueViewHolder

class ItemLongClickListener(val holder: LocalIssueViewHolder, val adapter: LocalIssueAdapter) : View.OnLongClickListener {
   /**
    * Returns false when the holder has no position or no callback is set.
    */
   override fun onLongClick(view: View?): Boolean = holder.adapterPosition.let { pos -> if (pos < 0) false else adapter.onItemLongClick?.invoke(holder, adapter.data[pos]) ?: false }
}
