package com.alvavex.svenbenny.whitelabelapplication

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class RestoreSubscriptionDialog : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained so the same dialog survives configuration changes instead of being recreated.
        retainInstance = true
        // The user cannot dismiss the spinner; it is closed only by dismissAllDialogs.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The activity may be null here, which is why the message lookup uses safe calls.
        val dialog = ProgressDialog(activity, theme)
        dialog.setMessage(activity?.resources?.getString(R.string.restore_purchases_message))
        dialog.isIndeterminate = true
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        return dialog
    }

    // A retained dialog clears its dismiss message before its view is destroyed.
    override fun onDestroyView() {
        if ((dialog != null) && retainInstance) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is torn down on rotation.
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    companion object {
        const val DIALOG_FRAGMENT_TAG = "RestoreSubscriptionDialog"

        /**
         * Check if a RestoreSubscriptionDialog exists in the Fragment Manager
         */
        fun checkDialogExists(manager: FragmentManager?): Boolean {
            if (manager != null) {
                // Only the direct fragments of this manager are searched; nested child managers
                // are not.
                val fragments = manager.fragments
                if (fragments != null) {
                    for (fragment in fragments) {
                        if (fragment is RestoreSubscriptionDialog) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        // Dismiss all RestoreSubscriptionDialog, allowing for state not having been saved.
        // Recursively checks in fragments managed by the FragmentManager in case fragments are nested.
        fun dismissAllDialogs(manager: FragmentManager?) {
             if (manager != null) {
                 val fragments = manager.fragments
                 if (fragments != null) {
                     for (fragment in fragments) {
                         if (fragment is RestoreSubscriptionDialog) {
                             // Allowing state loss lets this run after onSaveInstanceState without
                             // throwing.
                             fragment.dismissAllowingStateLoss()
                         }
                         dismissAllDialogs(fragment.childFragmentManager) // Recurse into managed fragment.
                     }
                 }
            }
        }
    }
}
