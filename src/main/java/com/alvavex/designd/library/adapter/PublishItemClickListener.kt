/*
 * Passes a click on a list row to the adapter's optional onItemClicked callback with the holder
 * and its data item. A holder no longer bound to a row is ignored.
 */
package com.alvavex.designd.library.adapter

import android.view.View
import com.alvavex.designd.library.view.holder.PublishViewHolder

class PublishItemClickListener(val holder: PublishViewHolder, val adapter: PublishAdapter) : View.OnClickListener {
    override fun onClick(v: View) {
        // The item is read at click time so a moved or rebound holder reports its current row.
        val position = holder.adapterPosition
        if (position < 0) return
        adapter.onItemClicked?.invoke(holder, adapter.data[position])
    }
}
