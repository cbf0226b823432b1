/*
 * Banner pager that tells a listener to schedule its callback when the user lifts a finger, and to
 * remove it on any other touch event. Every touch also asks a hosting AlvaVexActivity to turn
 * pull-to-refresh off.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.views.ScrollableViewPager

class BannerViewPager(context: Context, attrs: AttributeSet) : ScrollableViewPager(context, attrs) {
    companion object {
        /**
         * Keeps two pages on each side of the current one attached.
         */
        private val OFFSCREEN_PAGE_LIMIT = 2
        private val LOG_TAG = BannerViewPager::class.java.simpleName
    }

    interface BannerViewPagerTouchListener {
        fun scheduleCallback()
        fun removeCallback()
    }

    private var mListener: BannerViewPagerTouchListener? = null

    init {
        offscreenPageLimit = OFFSCREEN_PAGE_LIMIT
    }

    /**
     * Schedules the listener's callback when the touch ends and removes it otherwise;
     * pull-to-refresh is disabled while the pager is touched.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_UP schedules the callback; DOWN, MOVE and CANCEL all remove it, so a
        // cancelled gesture leaves no callback pending until the next UP.
        if (ev.action == MotionEvent.ACTION_UP) {
            LogUtils.d(LOG_TAG, "adding callback")
            mListener?.scheduleCallback()
        } else {
            LogUtils.d(LOG_TAG, "removing callback")
            mListener?.removeCallback()
        }
        // Runs on every event, UP included; nothing in this class turns pull-to-refresh back on.
        if (context is AlvaVexActivity) {
            (context as AlvaVexActivity).enablePullTORefresh(false)
        }
        return super.onTouchEvent(ev)
    }

    fun setHeight(height: Int) {
        val params = layoutParams
        // Negative heights are MATCH_PARENT (-1) and WRAP_CONTENT (-2). Only those are replaced,
        // so a fixed pixel height is kept on later calls.
        if (params.height < 0) {
            params.height = height
            layoutParams = params
        }
    }

    fun setListener(listener: BannerViewPagerTouchListener) {
        mListener = listener
    }
}
