package com.alvavex.designd.library.adapter

import android.view.View
import android.widget.PopupMenu

import com.alvavex.designd.library.R
import com.alvavex.designd.library.view.holder.LocalIssueViewHolder

class MenuButtonClickListener(val holder : LocalIssueViewHolder, val adapter : LocalIssueAdapter) : View.OnClickListener {
   override fun onClick(view: View?) {
      val position = holder.adapterPosition
      if (position < 0) return
      val item = adapter.data[position]
      val pluginContext = holder.itemView.context
      // The popup is anchored to the holder's menu button.
      val popup    = PopupMenu(pluginContext, holder.menu)
      // Inflate the CONTENT MENU
      popup.menuInflater.inflate(R.menu.local_issue_item_menu, popup.menu)
      // set menu item click
      popup.setOnMenuItemClickListener {
         // The item is taken when the popup opened, so the model shown is the one passed; false
         // when it is no longer in the list or no callback is set.
         if (!adapter.data.contains(item)) return@setOnMenuItemClickListener false
         adapter.onMenuItemClicked?.invoke(item, it) ?: false
      }
      popup.show()
   }
}
