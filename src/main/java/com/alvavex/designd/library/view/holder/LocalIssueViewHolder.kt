/*
 * Holds the child widgets of one library card, found by id once when the holder is created, so
 * later binding code can fill the card without searching the view tree again.
 */
package com.alvavex.designd.library.view.holder

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.alvavex.designd.library.R

public class LocalIssueViewHolder(itemView: View) : LibraryViewHolder(itemView) {

    /**
     * Each field is null when the inflated layout has no view with that id, because the cast is to
     * a nullable type; a view of another class under the id throws ClassCastException.
     */
    public val cardView: CardView? = itemView?.findViewById(R.id.card_view) as CardView?

    public val title: TextView? = itemView?.findViewById(R.id.title) as TextView?

    public val description: TextView? = itemView?.findViewById(R.id.description) as TextView?

    public val cover: ImageView? = itemView?.findViewById(R.id.cover) as ImageView?

    public val menu: ImageButton? = itemView?.findViewById(R.id.menu_button) as ImageButton?

    public val price: TextView? = itemView?.findViewById(R.id.price) as TextView?

}
