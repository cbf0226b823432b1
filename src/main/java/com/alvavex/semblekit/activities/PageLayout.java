/*
 * Lets page animations drive translation as a fraction of the view's current size: the setters
 * multiply and the getters divide, so 0.5 on a 400 px wide view moves it 200 px. Sizes are read on
 * each call, so fractions only take effect after layout.
 */
package com.alvavex.semblekit.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// Exposes the translation as a fraction of the view's size, so page transitions can animate it.
public class PageLayout extends FrameLayout {
    public PageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PageLayout(Context context) {
        super(context);
    }


    public float getXFraction() {

        int height = this.getHeight();
        if (height == 0) return 0;

        return this.getTranslationX() / this.getWidth();
    }

    public void setXFraction(float xFraction) {
        int width = this.getWidth();
        this.setTranslationX(width * xFraction);
    }

    public float getYFraction() {

        int height = this.getHeight();
        // Before layout the height is 0, so 0 is returned rather than dividing by zero.
        if (height == 0) return 0;

        return this.getTranslationY() / height;
    }

    public void setYFraction(float yFraction) {
        setTranslationY(getHeight() * yFraction);
    }



}
