package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface

/**
 * Cancels the dialog, so any cancel listener runs instead of a plain dismiss.
 */
internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
}
