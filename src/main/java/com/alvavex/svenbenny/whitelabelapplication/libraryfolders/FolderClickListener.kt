/*
 * Opens a folder's contents when its cover is tapped. onClick packs the folder's sub_folders and
 * issue_ids into a Bundle under the key constants from LibraryViewAdapter's companion object. It
 * adds the folder name and shows a LibraryFolderViewDialog through the adapter's activity, then
 * stores an analytics event for the click. Of the constructor properties, onClick reads only
 * folders and adapter.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import java.io.Serializable

internal class FolderClickListener(
    val folders: Folders,
    val adapter: LibraryViewAdapter,
    val item: Any?,
    val imageView: ImageView,
    val descriptionView: TextView?,
    val downloadTextView: TextView,
    val badgeFrame: View,
    val purchaseButton: Button,
    val downloadButton: Button,
    val cancelDownloadButton: Button,
    val readButton: Button,
    val playButton: Button,
    val favoriteButton: FavoriteStarView,
    val downloadProgress: ProgressBar,
    val columnWidth: Int,
    val thumbnailFrame: View,
    val titleView: TextView?
) : View.OnClickListener {

    override fun onClick(thumbnailView: View?) {
        val mIssueDataFragment = LibraryFolderViewDialog()
        val data = Bundle()
        // sub_folders and issue_ids are force-unwrapped, so a folder with either list null throws
        // here. An empty list just leaves that key out of the dialog arguments.
        if (folders.sub_folders!!.isNotEmpty()) {
            data.putSerializable(LibraryViewAdapter.FOLDERDATA, folders.sub_folders as Serializable)
        }

        if (folders.issue_ids!!.isNotEmpty()) {
            data.putSerializable(LibraryViewAdapter.ISSUESID, folders.issue_ids as Serializable)
        }

        data.putString(LibraryViewAdapter.FOLDERTITLE, folders.name)

        mIssueDataFragment.arguments = data

        // The adapter's activity must be a FragmentActivity, or this cast fails before the dialog
        // is shown or the event is recorded.
        mIssueDataFragment.show((adapter.mActivity as FragmentActivity).supportFragmentManager, "libraryFolderViewDialog")
        val event = AppEvents()
        event.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Folder click")
        PushEventInDB.getInstance().insertInDB(adapter.mActivity, event)
    }
}
