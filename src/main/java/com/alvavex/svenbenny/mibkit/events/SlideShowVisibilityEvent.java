/*
 * Reports which item of a slide show block is visible and the view that contains it. All three
 * fields are final, so each event is fixed at construction and the getters only return what was
 * passed in.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.view.View;

import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;

public class SlideShowVisibilityEvent {

    public final SlideShowBlock mSlideShowBlock;
    public final int mVisibleItem;
    public final View mContainer;

    public SlideShowVisibilityEvent(SlideShowBlock slideShowBlock, int visibleItem, View container) {
        this.mSlideShowBlock = slideShowBlock;
        this.mVisibleItem = visibleItem;
        this.mContainer = container;
    }

    public View getContainer() {
        return mContainer;
    }

    public SlideShowBlock getSlideShowBlock() {
        return mSlideShowBlock;
    }

    public int getVisibleItem() {
        return mVisibleItem;
    }
}
