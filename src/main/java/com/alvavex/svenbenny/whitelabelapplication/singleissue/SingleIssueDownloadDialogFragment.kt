/*
 * Shows the inherited progress dialog with the single-issue download title. onCreateDialog lets
 * the parent build the dialog and only sets its title.
 */
package com.alvavex.svenbenny.whitelabelapplication.singleissue

import android.app.Dialog
import android.os.Bundle

import com.alvavex.svenbenny.applib.fragments.AlvaVexProgressDialogFragment
import com.alvavex.svenbenny.whitelabelapplication.R

class SingleIssueDownloadDialogFragment : AlvaVexProgressDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle(R.string.single_issue_download_title)
        return dialog
    }

}
