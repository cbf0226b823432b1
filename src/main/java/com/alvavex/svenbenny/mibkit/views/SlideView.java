/*
 * A plain FrameLayout used as the root of one slide. The two shorter constructors pass a null
 * attribute set and a zero default style down to the three-argument one.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of one rendered slide (R.layout.slide). Block views are added to it at their
 * calculated positions by SlideRenderer.
 */
public class SlideView extends FrameLayout {

    public SlideView(Context context) {
        this(context, null, 0);
    }

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
