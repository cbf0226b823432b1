/*
 * Gallery subclass whose only additions are set by init, which every constructor calls: 4 dp of
 * spacing between thumbnails, and no selection callbacks while a fling is under way.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal strip of vertical thumbnails (id R.id.scrubber) inside the ScrubberDrawer, filled by
 * a ScrubberAdapter. Selecting a thumbnail moves the issue pager to that vertical; setSelection
 * moves the strip to the vertical being read.
 */
@SuppressWarnings("deprecation")
public class ScrubberView extends Gallery {

    public ScrubberView(Context context) {
        super(context);
        init();
    }

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrubberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // Converts 4 dp to pixels: at a density of 2.0 this is 8 px, and at 1.5 it is 6 px, with
        // any fraction truncated by the int cast.
        setSpacing((int) (4 * getResources().getDisplayMetrics().density));
        // Selection listeners run only once a fling settles, not for every thumbnail the strip
        // passes on the way.
        setCallbackDuringFling(false);
    }
}
