/*
 * Binds LocalIssueModel items to cards in a RecyclerView, picking the layout by the item's view
 * type and the cover image by its description string. Each holder created here gets click,
 * long-click and menu-button listeners. Those listeners look up the model by holder position and
 * call the optional callbacks given to the constructor. The data list is shared with the base
 * adapter, so the listeners read whatever it holds when the event fires.
 */
package com.alvavex.designd.library.adapter

import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.alvavex.designd.library.R
import com.alvavex.designd.library.model.LocalIssueModel
import com.alvavex.designd.library.view.holder.LocalIssueViewHolder
import com.squareup.picasso.Picasso

class LocalIssueAdapter(data : MutableList<LocalIssueModel> = mutableListOf(),
                        val onItemClicked : ((holder : LocalIssueViewHolder, model : LocalIssueModel) -> Unit)? = null,
                        val onItemLongClick : ((holder : LocalIssueViewHolder, model : LocalIssueModel) -> Boolean)? = null,
                        val onMenuItemClicked : ((model : LocalIssueModel, menuItem : MenuItem) -> Boolean)? = null) : LibraryAdapter<LocalIssueViewHolder, LocalIssueModel>(data) {

   companion object {
      const val TAG = "LocalIssueAdapter"
   }

   override fun onBindViewHolder(holder: LocalIssueViewHolder, position: Int) {
      val issue = data[position]

      // These non-null assertions mean every layout used must contain the card, title and
      // description views, while price and menu may be absent.
      holder.cardView!!.isSelected = issue.selected
      holder.title!!.text = issue.title
      holder.description!!.text = issue.description
      holder.price?.visibility = View.GONE

      when {
         issue.description == "pdf" -> {
            Picasso.get().load(StringBuilder("file://").append(issue.coverPath).toString()).placeholder(R.drawable.pdf_type).into(holder.cover)
         }
         issue.description == "html" -> {
            Picasso.get().load(R.drawable.html_type).placeholder(issue.coverFallback).into(holder.cover)
         }
         issue.description == "video" -> {
            // The video thumbnail is built on the binding thread from the file at path plus
            // "/data". A null result leaves the cover with no image.
            val bMap = ThumbnailUtils.createVideoThumbnail(issue.path + "/data", MediaStore.Video.Thumbnails.MICRO_KIND)
            holder.cover!!.setImageBitmap(bMap)
         }
         issue.description == "grid" -> {
            Picasso.get().load(R.drawable.grid_type).placeholder(issue.coverFallback).into(holder.cover)
         }
         else -> {
            Picasso.get().load(issue.coverPath).placeholder(issue.coverFallback).into(holder.cover)
         }
      }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocalIssueViewHolder {
      // view types: 0 banner, 1 small, 2 medium, 3 big
      val layout = when(viewType) {
         // Any view type other than 0 to 3 falls back to the medium layout.
         0    -> R.layout.library_item_banner
         1    -> R.layout.library_item_small
         2    -> R.layout.library_item_medium
         3    -> R.layout.library_item_big
         else -> R.layout.library_item_medium
      }

      val holder = LocalIssueViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))

      holder.itemView.setOnClickListener(ItemClickListener(holder, this))
      holder.itemView.setOnLongClickListener(ItemLongClickListener(holder, this))
      holder.menu?.setOnClickListener(MenuButtonClickListener(holder, this))

      return holder
   }
}
