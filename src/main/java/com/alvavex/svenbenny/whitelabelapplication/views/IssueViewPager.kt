/*
 * Gates both touch interception and touch handling on one flag. When the flag is off, the pager
 * never claims a touch, so swipes do nothing and its children still get every event, while
 * setCurrentItem keeps working.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The store's tab pager (All / My issues / Downloaded / categories). Swiping between the tabs can
 * be switched off, for example while the search is open; tabs can still be chosen from the
 * strip.
 */
class IssueViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var mPagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        // The flag is read on each touch event, so a change applies from the next event.
        mPagingEnabled = enabled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return mPagingEnabled && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return mPagingEnabled && super.onInterceptTouchEvent(ev)
    }
}
