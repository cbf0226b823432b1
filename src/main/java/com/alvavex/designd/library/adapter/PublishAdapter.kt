/*
 * Shows a mixed list of library entries in recycled rows, picking a row layout from the view type
 * and filling it by the entry's runtime class. Click and long-click handlers go on each row once,
 * when its holder is created, while the overflow menu handler is set on every bind. The optional
 * callbacks are kept here so the listener classes can reach them through the adapter.
 */
package com.alvavex.designd.library.adapter

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.alvavex.designd.library.R
import com.alvavex.designd.library.model.BannerModel
import com.alvavex.designd.library.model.IssueModel
import com.alvavex.designd.library.model.LibraryItem
import com.alvavex.designd.library.model.SubscriptionModel
import com.alvavex.designd.library.view.holder.PublishViewHolder
import com.squareup.picasso.Picasso

open class PublishAdapter(
        data: MutableList<LibraryItem> = mutableListOf(),
        val onItemClicked: ((viewHolder: PublishViewHolder, item: LibraryItem) -> Unit)? = null,
        val onItemLongClick: ((viewHolder: PublishViewHolder, item: LibraryItem) -> Boolean)? = null,
        val onMenuItemClicked: ((item: LibraryItem, menuItem: MenuItem) -> Boolean)? = null
) : LibraryAdapter<PublishViewHolder, LibraryItem>(data) {

    /**
     * Banners only get a cover image, and an entry of any other unmatched type sets nothing, so
     * the row keeps whatever it was last bound with.
     */
    override fun onBindViewHolder(holder: PublishViewHolder, position: Int) {
        when (val entry = data[position]) {
            is BannerModel -> {
                Picasso.get().load(entry.imageUrl).into(holder.cover)
            }
            is IssueModel -> {
                holder.cardView!!.isSelected = entry.selected
                holder.title!!.text = entry.title
                holder.description!!.text = entry.description
                holder.menu!!.visibility = View.VISIBLE
                holder.price!!.text = entry.price
                // A null price collapses the label with GONE, and a non-null one shows it.
                holder.price.visibility = if (entry.price != null) View.VISIBLE else View.GONE
                // The listener reads the holder's position when tapped, so it reports whatever row
                // the holder shows then, not this entry.
                holder.menu.setOnClickListener(IssueMenuClickListener(holder, this, entry))
                Picasso.get().load(entry.coverUrl).into(holder.cover)
            }
            is SubscriptionModel -> {
                holder.title!!.text = entry.title
                holder.description!!.text = entry.description
                // The button is hidden here and shown again by the issue branch, so a holder
                // reused across types gets the right state.
                holder.menu!!.visibility = View.GONE
                holder.price!!.text = entry.price
                holder.price.visibility = if (entry.price != null) View.VISIBLE else View.GONE
                holder.menu.setOnClickListener(SubscriptionMenuClickListener(holder, this, entry))
                Picasso.get().load(entry.coverUrl).into(holder.cover)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublishViewHolder {
        // View type 0 maps to the banner layout, 1 to 3 to small, medium and big, and any other
        // value to medium.
        val layout = when (viewType) {
            0 -> R.layout.library_item_banner
            1 -> R.layout.library_item_small
            2 -> R.layout.library_item_medium
            3 -> R.layout.library_item_big
            else -> R.layout.library_item_medium
        }
        val coverView = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val holder = PublishViewHolder(coverView)
        coverView.setOnClickListener(PublishItemClickListener(holder, this))
        coverView.setOnLongClickListener(PublishItemLongClickListener(holder, this))
        return holder
    }
}
