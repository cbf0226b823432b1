/*
 * Holds one shared, non-cancelable progress dialog that shows the library revoke-check message.
 * getInstance creates the holder lazily under a lock.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.ProgressDialog

class ProgressDialogSingleton {
    private var dialog: ProgressDialog? = null

    fun dismiss() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
    }

    fun show(activity: Activity) {
        // A show call while the dialog is visible does nothing, so calls never stack dialogs.
        // Otherwise a fresh dialog is built for the given activity.
        if (dialog == null || !dialog!!.isShowing) {
            dialog = ProgressDialog(activity)
            dialog!!.setCancelable(false)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setMessage(activity.resources.getString(R.string.library_check_revoke_dialog))
            dialog!!.show()
        }
    }

    companion object {

        private var mInstance: ProgressDialogSingleton? = null

        @Synchronized
        fun getInstance(): ProgressDialogSingleton {
            if (mInstance == null) {
                mInstance = ProgressDialogSingleton()
            }
            return mInstance as ProgressDialogSingleton
        }
    }
}
