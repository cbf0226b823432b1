/*
 * Switches ViewPager pages without visible motion: only the page whose position lies in [0, 1) is
 * shown, held in place by a counter-translation, and every other page is made transparent.
 */
package com.alvavex.svenbenny.mibkit.pagetransformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Instant change PageTransformer
 */
public class InstantPageTransformer implements ViewPager.PageTransformer {

    public InstantPageTransformer() {
    }

    @Override
    public void transformPage(final View view, final float position) {

        if ((position >= 0.0f) && (position < 1.0f)) {
            view.setAlpha(1.0f);
            view.setTranslationX(view.getWidth() * -position);

        } else {
            view.setAlpha(0f);
        }
    }
}
