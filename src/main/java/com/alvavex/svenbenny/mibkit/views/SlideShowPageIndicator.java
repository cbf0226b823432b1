/*
 * Draws the page circles of a slideshow pager so that a looping adapter, which reports far more
 * pages than it really has, shows one circle per real block. getPageCount asks a SlideShowAdapter
 * for its real count and falls back to the base count for any other adapter. toIndicatorPosition
 * then folds a pager position onto that count.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Circle indicator of a slideshow (id R.id.slideShowPageIndicator in the slideshow layout). A
 * looping slideshow's adapter reports a huge page count and repeats its blocks, so the circles
 * count the real blocks and the current circle is the position modulo that count.
 */
public class SlideShowPageIndicator extends CirclePageIndicator {

    public SlideShowPageIndicator(Context context) {
        super(context);
    }

    public SlideShowPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideShowPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getPageCount() {
        // With no pager attached there is nothing to count, so no circles are drawn.
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter instanceof SlideShowAdapter) {
            return ((SlideShowAdapter) adapter).getRealCount();
        }
        return super.getPageCount();
    }

    @Override
    protected int toIndicatorPosition(int position) {
        // With 4 real blocks, pager position 10 lights circle 2. A count of zero leaves the
        // position as it is, so the modulo never divides by zero.
        int count = getPageCount();
        return count > 0 ? position % count : position;
    }
}
