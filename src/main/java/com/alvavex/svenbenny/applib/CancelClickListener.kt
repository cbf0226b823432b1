/*
 * A shared, stateless dialog handler that cancels the dialog on any button.
 */
package com.alvavex.svenbenny.applib

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
