/*
 * Click handler for the buttons in the LibraryFolderViewDialog header; it picks its action from
 * the kind code it was built with. ARCHIVE_BUTTON dismisses all library dialogs, then posts a
 * SwitchFragmentEvent carrying the archive title. CLOSE_DIALOG dismisses the target's dialog only
 * if it is showing.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.view.View

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.whitelabelapplication.R

import de.greenrobot.event.EventBus

/**
 * Both kinds cast target to LibraryFolderViewDialog. A kind other than the two constants throws
 * when the button is clicked.
 */
class DialogButtonListener(private val kind: Int, private val target: Any) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            ARCHIVE_BUTTON -> {
                val activity = (target as LibraryFolderViewDialog).activity
                RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(activity!!.supportFragmentManager)
                EventBus.getDefault().post(SwitchFragmentEvent(target.mActivity!!.resources.getString(R.string.archive_title)))
            }
            CLOSE_DIALOG -> {
                val dialog = (target as LibraryFolderViewDialog).dialog
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            else -> throw NullPointerException()
        }
    }

    companion object {
        const val ARCHIVE_BUTTON = 0
        const val CLOSE_DIALOG = 1
    }

}
