/*
 * Handles folder results. Once the issue manager is initialized, it stores the new folder data
 * and, if the fulfillment service has a library, rebuilds folderList and notifies its observers.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.Folders

class FolderRequestListener internal constructor(private val issueManager: IssueManager) : Listeners.FoldersRequestListener {

    override fun onResult(folders: Folders?) {
        if (!issueManager.isInitialized) {
            return
        }
        // A null result changes nothing. Folder data is kept even without a library, so a later
        // rebuild can use it.
        folders?.let {
            issueManager.foldersData = it.foldersData?.toMutableList()
            if (issueManager.mFulfillmentBinder!!.service.mLibrary != null) {
                issueManager.folderList.clear()
                issueManager.folderList.addAll(issueManager.folderAllData(issueManager.productList!!, issueManager.foldersData))
                issueManager.folderList.notifyDataSetChanged()
            }
        }
    }
}
