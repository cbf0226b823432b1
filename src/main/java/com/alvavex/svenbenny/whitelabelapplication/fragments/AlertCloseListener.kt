/*
 * Click listener that dismisses the AlertDialog it was built with, whatever view was clicked.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.AlertDialog
import android.view.View

class AlertCloseListener(private val dialog: AlertDialog) : View.OnClickListener {


    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
