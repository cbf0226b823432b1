package com.alvavex.designd.library.adapter

import android.view.View
import android.widget.PopupMenu

import com.alvavex.designd.library.R
import com.alvavex.designd.library.view.holder.LocalIssueViewHolder

class MenuButtonClickListener(val holder : LocalIssueViewHolder, val adapter : LocalIssueAdapter) : View.OnClickListener {
   override fun onClick(view: View?) {
      val pluginContext = holder.itemView.context
      // The popup is anchored to the holder's menu button.
      val popup    = PopupMenu(pluginContext, holder.menu)
      // Inflate the CONTENT MENU
      popup.menuInflater.inflate(R.menu.local_issue_item_menu, popup.menu)
      // set menu item click
      popup.setOnMenuItemClickListener {
         // The item is looked up when the menu entry is chosen, not when the popup opened, so the
         // list position at selection time decides which model is passed; false when no callback
         // is set.
         adapter.onMenuItemClicked?.invoke(adapter.data[holder.adapterPosition], it) ?: false
      }
      popup.show()
   }
}
