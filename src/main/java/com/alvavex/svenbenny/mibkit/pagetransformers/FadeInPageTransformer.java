/*
 * Fades ViewPager pages in place instead of sliding them. It uses the scroll direction to choose
 * which of the two visible pages fades and which stays opaque. The pager's scroll offset is read
 * on every call, and the transformer re-registers itself whenever the current page changes.
 */
package com.alvavex.svenbenny.mibkit.pagetransformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fade in PageTransformer
 */
public class FadeInPageTransformer implements ViewPager.PageTransformer {

    /**
     * Page index last derived from the pager's scroll offset; each call compares it with the
     * current one to detect a page change.
     */
    public int mOldPage;
    /**
     * Sign of the last page change: negative after paging back, zero or positive otherwise.
     */
    public int mDirection;

    public FadeInPageTransformer(int oldPage) {
        mDirection = 0;
        mOldPage = oldPage;
    }

    @Override
    public void transformPage(final View view, final float position) {

        int pageWidth = view.getWidth();
        // An unlaid-out page has width 0, and the integer division below would then throw
        // ArithmeticException.
        if (pageWidth <= 0) {
            return;
        }
        ViewPager pager = (ViewPager) view.getParent();

        // Example: scrollX 2160 with width 1080 gives page 2; coming from page 1 that sets
        // mDirection to 1.
        int page = pager.getScrollX() / pageWidth;

        if (mOldPage != page) {
            mDirection = page - mOldPage;
            mOldPage = page;

            if (mDirection < 0) {
                pager.setPageTransformer(true, this);
            } else {
                pager.setPageTransformer(false, this);
            }
        }

        if (position <= -1.0f) {
            view.setAlpha(0f);

        } else if (position < 0.0f) {
            if (mDirection < 0) {
                view.setAlpha(1.0f + position);
            } else {
                view.setAlpha(1.0f);
            }
            // Shifting by the page width times -position cancels the pager's slide, so both pages
            // overlap and only alpha changes.
            view.setTranslationX(pageWidth * -position);

        } else if (position < 1.0f) {
            if (mDirection < 0) {
                view.setAlpha(1.0f);
            } else {
                view.setAlpha(1.0f - position);
            }
            view.setTranslationX(pageWidth * -position);

        } else if (position == 0.0f) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(0f);
        }
    }
}
