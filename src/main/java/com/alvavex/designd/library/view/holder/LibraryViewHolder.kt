/*
 * Open, empty base for the library holders, so both card holder types share one parent type.
 */
package com.alvavex.designd.library.view.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

public open class LibraryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
