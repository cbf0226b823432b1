package com.alvavex.svenbenny.whitelabelapplication.views

import android.view.View

// Runnable that hides (mode 0) or shows (mode 1) the target view
class ViewVisibilityRunnable(private val mode: Int, private val target: Any) : Runnable {
    /**
     * Any mode other than 0 or 1 throws; target must be a View or the cast fails.
     */
    override fun run() {
        when (mode) {
            0 -> (target as View).setVisibility(View.GONE)
            1 -> (target as View).setVisibility(View.VISIBLE)
            else -> throw NullPointerException()
        }
    }
}
