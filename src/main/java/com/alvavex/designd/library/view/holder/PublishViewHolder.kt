/*
 * Holds the same six child widgets as LocalIssueViewHolder, looked up by the same ids when the
 * holder is created.
 */
package com.alvavex.designd.library.view.holder

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.alvavex.designd.library.R

public class PublishViewHolder(itemView: View) : LibraryViewHolder(itemView) {

     /**
      * A missing id leaves the field null, while a view of the wrong class under the id throws
      * ClassCastException here.
      */
     public val cardView: CardView? = itemView?.findViewById(R.id.card_view) as CardView?

     public val title: TextView? = itemView?.findViewById(R.id.title) as TextView?

     public val description: TextView? = itemView?.findViewById(R.id.description) as TextView?

     public val cover: ImageView? = itemView?.findViewById(R.id.cover) as ImageView?

     public val menu: ImageButton? = itemView?.findViewById(R.id.menu_button) as ImageButton?

     public val price: TextView? = itemView?.findViewById(R.id.price) as TextView?
}
