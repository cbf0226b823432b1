package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface

/**
 * Cancels the dialog, so any cancel listener runs instead of a plain dismiss. Stateless, so one
 * shared instance serves every dialog.
 */
object CancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        // Cancelling, rather than dismissing, also fires any cancel listener set on the dialog.
        di!!.cancel()
    }

    private var cancelListener: CancelClickListener? = null

    /**
     * This shares one lazily created instance. The check is not synchronized, so calls from
     * several threads may each create one.
     */
    fun getCancelListener(): DialogInterface.OnClickListener? {
        if (cancelListener == null) {
            cancelListener = CancelClickListener
        }
        return cancelListener
    }
}
