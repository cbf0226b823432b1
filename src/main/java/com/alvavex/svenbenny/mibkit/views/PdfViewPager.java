/*
 * Shows PDF pages in a ViewPager that listens on the default EventBus while attached to a window,
 * and turns JumpEvents without a path into page changes.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.events.JumpEvent;

import de.greenrobot.event.EventBus;

public class PdfViewPager extends ViewPager {


    public PdfViewPager(Context context) {
        super(context);
    }

    public PdfViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onAttachedToWindow() {
        // Registration is paired with the detach hook, so the pager receives events only while
        // attached.
        EventBus.getDefault().register(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * The onEventMainThread name makes EventBus deliver this on the main thread, where
     * setCurrentItem may be called.
     */
    public void onEventMainThread(JumpEvent event){
        // Jumps by path are links into MIB issues; only position jumps are pages of the PDF.
        if (event.mPath == null) {
            setCurrentItem(event.mVerticalPosition);
        }
    }
}
