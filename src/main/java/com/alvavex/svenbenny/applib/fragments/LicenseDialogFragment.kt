/*
 * Shows the license text as a dialog without a title, inflated from license_dialog_fragment and
 * styled with LicensesPopup. newInstance takes no arguments.
 */
package com.alvavex.svenbenny.applib.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.alvavex.svenbenny.applib.R

/**
 * Dialog fragment showing the licenses.
 */
class LicenseDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle is called in onCreate so the no-title style and theme are in place before the
        // dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LicensesPopup)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because DialogFragment places the returned view in its dialog
        // itself.
        return inflater.inflate(R.layout.license_dialog_fragment, container, false)
    }

    companion object {

        fun newInstance(): LicenseDialogFragment {
            return LicenseDialogFragment()
        }
    }
}
