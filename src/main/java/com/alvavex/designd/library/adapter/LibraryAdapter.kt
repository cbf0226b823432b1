/*
 * Base RecyclerView adapter whose count, stable ids and view types all come straight from its
 * mutable data list.
 */
package com.alvavex.designd.library.adapter

import androidx.recyclerview.widget.RecyclerView

import com.alvavex.designd.library.model.LibraryItem
import com.alvavex.designd.library.view.holder.LibraryViewHolder

abstract class LibraryAdapter<VH : LibraryViewHolder, Item : LibraryItem>(var data : MutableList<Item> = mutableListOf()) : RecyclerView.Adapter<VH>() {
   override fun getItemCount(): Int = data.size
   override fun getItemId(position: Int): Long = data[position].id
   /**
    * Each item's layoutType becomes the viewType that subclasses map to a layout.
    */
   override fun getItemViewType(position: Int): Int = data[position].layoutType
}
