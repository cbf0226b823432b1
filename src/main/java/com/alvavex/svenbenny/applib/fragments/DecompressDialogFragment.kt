/*
 * Shows a horizontal, determinate ProgressDialog titled for asset decompression that the user
 * cannot dismiss. Its maximum comes from the arguments under MAX_KEY, and setProgress updates the
 * bar. setProgress casts the fragment's current dialog, so calls must come after onCreateDialog.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.R

/**
 * Progress Bar used to display progress of Asset decompression
 */
class DecompressDialogFragment : DialogFragment() {

    init {
        // Blocks cancelling at the fragment level, while onCreateDialog also disables back-press
        // and outside-touch cancelling on the dialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity)
        val args = arguments
        if (args != null) {
            // A missing key reads as 0, which leaves the bar with no range to fill.
            dialog.max = args.getInt(MAX_KEY)
        }
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dialog.setTitle(R.string.decompressProgressBarTitle)
        dialog.isIndeterminate = false
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Method used to update the progress bar progress
     *
     * @param aProgress
     */
    fun setProgress(aProgress: Int) {
        (dialog as ProgressDialog).progress = aProgress
    }

    companion object {
        //CONSTANTS
        val MAX_KEY = "max"
    }
}
