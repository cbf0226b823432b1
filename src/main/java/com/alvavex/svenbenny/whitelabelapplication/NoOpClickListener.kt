/*
 * A shared, stateless listener for dialog buttons that need no action of their own.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, id: Int) {
    }
}
