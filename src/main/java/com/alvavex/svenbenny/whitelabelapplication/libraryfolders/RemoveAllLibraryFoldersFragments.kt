/*
 * Walks a fragment manager's fragments depth first, dismissing each LibraryFolderViewDialog and
 * then descending into every fragment's child manager; a null manager ends that branch.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import androidx.fragment.app.FragmentManager

/**
 * Closes every open folder browser (LibraryFolderViewDialog), including those opened from inside
 * other fragments, before an issue is opened or the archive shown.
 */
object RemoveAllLibraryFoldersFragments {

    @JvmStatic
    fun dismissAllLibraryDialogs(manager: FragmentManager?) {
        if (manager == null) {
            return
        }
        for (fragment in manager.fragments) {
            if (fragment is LibraryFolderViewDialog) {
                // Allowing state loss lets this run after onSaveInstanceState without throwing.
                fragment.dismissAllowingStateLoss()
            }
            // The descent also runs for dismissed dialogs, so dialogs opened inside them are
            // closed as well.
            dismissAllLibraryDialogs(fragment.childFragmentManager)
        }
    }
}
