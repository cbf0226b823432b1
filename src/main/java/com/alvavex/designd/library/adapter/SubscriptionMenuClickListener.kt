package com.alvavex.designd.library.adapter

import android.view.View
import android.widget.PopupMenu
import com.alvavex.designd.library.R
import com.alvavex.designd.library.model.LibraryItem
import com.alvavex.designd.library.view.holder.PublishViewHolder

/**
 * The item argument is not kept; the chosen entry is reported for the row the holder shows when
 * the menu is opened.
 */
class SubscriptionMenuClickListener(val holder: PublishViewHolder, val adapter: PublishAdapter, item: LibraryItem) : View.OnClickListener {
    override fun onClick(v: View) {
        val position = holder.adapterPosition
        if (position < 0) return
        val shownItem = adapter.data[position]
        val popUpMenu = PopupMenu(holder.itemView.context, holder.menu)
        popUpMenu.menuInflater.inflate(R.menu.subscription_item_menu, popUpMenu.menu)
        popUpMenu.setOnMenuItemClickListener { item ->
            adapter.onMenuItemClicked?.let {
                // Consumed state comes from the callback; when no callback is set the click is
                // reported unhandled.
                return@setOnMenuItemClickListener it(shownItem, item)
            }
            return@setOnMenuItemClickListener false
        }
        popUpMenu.show()
    }
}
