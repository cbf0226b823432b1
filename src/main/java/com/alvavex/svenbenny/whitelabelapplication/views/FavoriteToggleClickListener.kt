/*
 * Shared click listener with no state that looks up favorite_button inside the clicked view's own
 * subtree and toggles that FavoriteStarView.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.view.View
import com.alvavex.svenbenny.whitelabelapplication.R

object FavoriteToggleClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // favorite button
        val starView: View? = v.findViewById(R.id.favorite_button)
        (starView as FavoriteStarView).toggle()
    }
}
