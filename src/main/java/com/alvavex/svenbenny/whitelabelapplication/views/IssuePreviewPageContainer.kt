/*
 * Hosts a ViewPager without clipping its children, so neighbouring pages can be drawn outside the
 * pager's own bounds. Touches on the container are passed to the pager. Below API 18, the
 * container redraws on every scroll step while the pager is moving. setViewPager must be called
 * before forwarding or redraws can happen.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager

class IssuePreviewPageContainer : FrameLayout, ViewPager.OnPageChangeListener {
    private var mNeedsRedraw = false
    private var mPager: ViewPager? = null
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Only true on API levels below 18, so on newer devices scrolling does not trigger these
        // redraws.
        if (mNeedsRedraw) {
            invalidate()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Set while the pager is dragging or settling, and cleared once it is idle.
            mNeedsRedraw = state != ViewPager.SCROLL_STATE_IDLE
        }
    }

    override fun onPageSelected(position: Int) {}
    private fun init() {
        // Lets child views draw beyond the container's bounds.
        clipChildren = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // forward touches to the pager
        return if (mPager == null) {
            // With no pager set yet, the touch gets the container's default handling.
            super.onTouchEvent(event)
        } else mPager!!.dispatchTouchEvent(event)
    }

    fun setViewPager(pager: ViewPager) {
        mPager = pager
        // Added next to the pager's other listeners, so the fragment keeps tracking the focused
        // page.
        mPager!!.addOnPageChangeListener(this)
    }
}
