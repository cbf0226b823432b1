/*
 * Product list item that wires up the favorite star when inflated and, on narrow screens, hides
 * the star while a product is downloading. onFinishInflate attaches the shared
 * FavoriteToggleClickListener. onProductInfoChanged chooses visibility from the product state and
 * hands a ViewVisibilityRunnable to runOnMainThread.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

class ProductItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : BaseProductItemView(context, attrs, defStyle) {

    override fun onFinishInflate() {
        super.onFinishInflate()
        if ((isInEditMode)) {
            // in the designer, nothing to do
            return
        }

        val favoriteStarButton: View = findViewById(R.id.issue_title_star_descr)
        // Only a clickable star gets the listener; on a click, the listener searches the star
        // view's own subtree for favorite_button.
        if (favoriteStarButton.isClickable()) {
            favoriteStarButton.setOnClickListener(FavoriteToggleClickListener)
        }
    }

    override fun onProductInfoChanged() {
        super.onProductInfoChanged()
        val resources: Resources = getContext().getResources()
        val config: Configuration = resources.getConfiguration()
        // In landscape the height is taken as the width, so a 640x360 dp phone in landscape
        // compares 360, stays below 480, and the star logic runs.
        var screenWidthDP: Int = if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE)) config.screenHeightDp else config.screenWidthDp
        if ((screenWidthDP >= 480)) {
            // tablet mode nothing to do
            return
        }

        // hide the star view for very small screens
        val favoriteButton: View? = findViewById(R.id.favorite_button)
        if (favoriteButton != null) {
            // Requires mProduct to be set; both downloading states hide the star (mode 0, GONE),
            // and every other state shows it (mode 1, VISIBLE).
            when (this.mProduct!!.state) {
                ProductInfo.Companion.STATE_DOWNLOADING, ProductInfo.Companion.STATE_DOWNLOADING_READY_TO_READ -> {
                    runOnMainThread(
                        ViewVisibilityRunnable(
                            0,
                            favoriteButton
                        )
                    )
                }

                else -> {
                    runOnMainThread(
                        ViewVisibilityRunnable(
                            1,
                            favoriteButton
                        )
                    )
                }
            }
        }
    }
}
