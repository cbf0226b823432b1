/*
 * Cross-fades adjacent ViewPager pages in place: opacity falls linearly with distance from the
 * centre, while a counter-translation cancels the horizontal slide.
 */
package com.alvavex.svenbenny.mibkit.pagetransformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fade PageTransformer
 */
public class FadePageTransformer implements ViewPager.PageTransformer {

    public FadePageTransformer() {
    }

    @Override
    public void transformPage(final View view, final float position) {

        int pageWidth = view.getWidth();

        if (position < -1.0f) {
            view.setAlpha(0f);

        } else if (position <= 0.0f) {
            view.setAlpha(1.0f + position);
            // Example: at position -0.25 with width 1080, alpha is 0.75 and the page is shifted
            // 270 px back over the centre.
            view.setTranslationX(pageWidth * -position);

        } else if (position <= 1.0f) {
            view.setAlpha(1.0f - position);
            view.setTranslationX(pageWidth * -position);

        } else {
            view.setAlpha(0f);
        }
    }
}
