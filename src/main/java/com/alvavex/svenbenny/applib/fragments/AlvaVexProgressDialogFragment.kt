/*
 * Creates a progress dialog that the user cannot cancel, using AlvavexProgressDialog with a
 * horizontal, determinate bar. Its maximum comes from the arguments under MAX_KEY. Callers then
 * push values through setProgress, which works only once onCreateDialog has produced the dialog.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.views.AlvavexProgressDialog

/**
 * Dialog Fragment used to display a progress dialog
 */
open class AlvaVexProgressDialogFragment : DialogFragment() {

    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlvavexProgressDialog(requireActivity())
        val args = arguments
        if (args != null) {
            // Bundle.getInt gives 0 for a missing key, so arguments without "max" set a maximum of
            // 0.
            dialog.setMax(args.getInt(MAX_KEY))
        }
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dialog.setIndeterminate(false)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    fun setProgress(aProgress: Int) {
        (dialog as AlvavexProgressDialog).setProgress(aProgress)
    }

    companion object {

        val MAX_KEY = "max"
    }
}
