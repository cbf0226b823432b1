/*
 * Renders one row per bookmark from a favorites cursor, building each row by hand instead of
 * through the cursor-to-view mapping. getView moves the shared cursor to the row, reads its
 * columns, and fills a recycled or newly inflated favorites_item view. Rows available offline get
 * a thumbnail loaded from local files through ImageLoader, and the other rows get a download icon.
 * The remove button notifies the host activity, posts a FavoriteEvent on the default EventBus and
 * stores an analytics row through PushEventInDB.
 */
package com.alvavex.designd.favorites.adapter

import android.app.Activity
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import com.alvavex.designd.favorites.util.FavoritesDatabaseHelper
import com.alvavex.designd.library.model.LocalIssueModel
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import java.io.File

// mFlags is only stored; the underlying adapter is always created without flags
class FavoritesAdapter(private val mActivity: Activity, layout: Int, c: Cursor?, from: Array<String>, to: IntArray, private val mFlags: Int) : SimpleCursorAdapter(mActivity, layout, c, from, to, 0) {

    /**
     * Because this override does not call super, the from/to mapping given to the constructor is
     * not applied on this path, and every view in the row is filled here.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        if (convertView == null) {
            // The row is inflated with a null parent, so it is not attached to the list here; a
            // recycled row skips this step and is reused with whatever image and scale type it
            // last had.
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.favorites_item, null)
        }


        val cursor = cursor

        // All rows share one cursor, so it must be repositioned before each read; the remove
        // listener below captures the values read now instead of reading the cursor again when
        // clicked.
        cursor.moveToPosition(position)

        val type = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_TYPE))
        val issueId = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))
        val verticalId = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID))
        val issueType = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE))
        val imageView = convertView!!.findViewById<ImageView>(R.id.bookmark_thumbnail)
        // A value of 1 means the thumbnail comes from local files; any other value shows the cloud
        // download icon.
        val availableOffline = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE))
        if (availableOffline == 1) {
            if (Integer.valueOf(type) == 1) {
                val model = LocalIssueModel.modelFromPath(File(issueId))


                val path = model?.coverPath
                TODO("Pretty certain this path is wrong: $issueId")

            } else {
                // Builds the portrait thumbnail path, e.g. issueId /data/x and verticalId v3 give
                // /data/x/verticals/v3/thumbnails/v3_stwt_00.jpg.
                var path: String? = "$issueId${File.separator}verticals${File.separator}$verticalId${File.separator}thumbnails${File.separator}$verticalId$PORTRAIT_SUFFIX"


                if (issueType != null) {
                    // For PDF bookmarks the path is replaced with issueId/verticalId, and
                    // FavoritesDialog stores the page index as text in verticalId for these.
                    if (issueType == "pdf") {
                        path = "$issueId/$verticalId"
                    }
                }
                if (path != null) {
                    // ImageLoader expects a URI, so the local path gets the file scheme prefix.
                    ImageLoader.getInstance().displayImage("file:///$path", imageView)
                }
            }
        } else {
            imageView.setImageResource(R.drawable.ic_cloud_download_black_24dp)
            // The icon is stretched to fill the whole thumbnail slot.
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        }
        val name = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME))
        val text = convertView.findViewById<TextView>(R.id.vertical_name)
        text.text = name

        // This is read now so that the remove listener can report the page the bookmark pointed
        // to.
        val verticalPosition = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))

        val removeButton = convertView.findViewById<ImageView>(R.id.remove_bookmark_button)
        // The cast throws ClassCastException unless the host activity implements
        // FavoriteCallbacks. mType 2 marks a removal, while FavoritesDialog posts 1 for an
        // addition.
        removeButton.setOnClickListener {
            (mActivity as FavoriteCallbacks).onFavoriteRemoved(issueId, verticalId)
            val event = FavoriteEvent()
            event.mType = 2
            event.mIssueID = issueId
            event.mVerticalID = verticalId
            event.mVerticalPosition = verticalPosition
            EventBus.getDefault().post(event)
            val verticalEvents = VerticalEvents()
            verticalEvents.setAnalytics_event_id(AlvaVexAnalyticsEvents().getEventId("Remove bookmark"))
            verticalEvents.setVertical_id(verticalId)
            // The analytics row stores the id that IssueIdFromPath derives from the issue path,
            // not the raw path.
            verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(issueId))
            PushEventInDB.getInstance().insertInDB(mActivity, verticalEvents)
        }
        return convertView
    }

    companion object {
        /**
         * This suffix is appended to the vertical id to form the name of the offline portrait
         * thumbnail file.
         */
        private val PORTRAIT_SUFFIX = "_stwt_00.jpg"
    }
}
