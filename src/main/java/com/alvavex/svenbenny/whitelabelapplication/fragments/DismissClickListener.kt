/*
 * Gives dialogs a single shared button listener whose only action is to dismiss the dialog that
 * was clicked.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.DialogInterface

internal class DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object {
        val DISMISS_LISTENER: DialogInterface.OnClickListener = DismissClickListener()
    }
}
