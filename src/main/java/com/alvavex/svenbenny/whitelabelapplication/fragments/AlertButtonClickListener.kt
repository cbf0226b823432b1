/*
 * Forwards a click to an IssuesFragment, chosen by kind: 0 opens its category alert, and 1 opens
 * its language alert.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.view.View

class AlertButtonClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {


    override fun onClick(view: View) {
        when (kind) {
            0 -> (target as IssuesFragment).categoryAlert()
            1 -> (target as IssuesFragment).languageAlert()
            else -> throw NullPointerException()
        }
    }
}
