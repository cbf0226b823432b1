/*
 * Featured-issue pager that spaces its pages by a dimension resource, turns neighbouring pages
 * around the Y axis and fades them.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.alvavex.svenbenny.mibkit.views.ScrollableViewPager
import com.alvavex.svenbenny.whitelabelapplication.R

class FeaturedContentViewPager : ScrollableViewPager {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        pageMargin = resources.getDimension(R.dimen.featured_issue_page_margin).toInt()

        // Only a page at exactly position 0f may be tapped to read, so a page that is still moving
        // cannot be opened.
        setPageTransformer(false, object: ViewPager.PageTransformer {
            override fun transformPage(page: View, position: Float) {
                // Position 0 is the centred page; a page at -1 (left) is turned 45 degrees and one
                // at +1 is turned -45 degrees.
                val rot = -45 * position
                page.rotationY = rot
                // Example: position 0.1 gives alpha 0.9; from |position| 0.25 onward the alpha
                // stays at 0.75.
                page.alpha = Math.max(0.75f, 1f - Math.abs(position))

                // Only allow the front-most issue to be clickable
                if (FeaturedProductImageView::class.java.isInstance(page)) {
                    (page as FeaturedProductImageView).allowTapToRead(position == 0f)
                }
            }
        })

    }


}
