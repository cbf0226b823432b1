/*
 * Passes a row click to the adapter's onItemClicked callback with that row's model.
 */
package com.alvavex.designd.library.adapter

import android.view.View

import com.alvavex.designd.library.view.holder.LocalIssueViewHolder

class ItemClickListener(val holder: LocalIssueViewHolder, val adapter: LocalIssueAdapter) : View.OnClickListener {
   override fun onClick(view: View?) {
      // -1 is RecyclerView's NO_POSITION, and indexing data with it would throw.
      if (holder.adapterPosition == -1) return
      adapter.onItemClicked?.invoke(holder, adapter.data[holder.adapterPosition])
   }
}
