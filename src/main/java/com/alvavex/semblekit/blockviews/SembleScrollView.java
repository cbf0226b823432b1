/*
 * Extends ScrollView to pass every scroll offset to the block views laid out directly inside its
 * single content child.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * The page's scroll view (R.id.scrollView in layout_page). It tells every block view of its
 * content when the page scrolls, so pinned blocks stay in place and parallax images move.
 */
public class SembleScrollView extends ScrollView {

    public SembleScrollView(Context context) {
        super(context);
    }

    public SembleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SembleScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Without a ViewGroup child there are no block views to notify.
        if (getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        ViewGroup content = (ViewGroup) getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Only direct children of the content group are visited. Block views nested deeper,
            // and those without an actual rect yet, receive no scroll updates.
            if (child instanceof BlockView && ((BlockView) child).getActualRect() != null) {
                ((BlockView) child).scrollPositionChanged(x, y, oldX, oldY);
            }
        }
    }
}
