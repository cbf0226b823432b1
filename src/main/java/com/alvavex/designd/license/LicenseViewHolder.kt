/*
 * Caches the three text views of one license row, which LicenseAdapter fills when it binds the
 * row.
 */
package com.alvavex.designd.license

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.svenbenny.applib.R

public class LicenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * findViewById returns null if the layout lacks the id, and binding then fails at setText.
     */
    var title = itemView.findViewById<TextView>(R.id.title)

    var link = itemView.findViewById<TextView>(R.id.link)

    var license = itemView.findViewById<TextView>(R.id.license)
}
