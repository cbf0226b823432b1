/*
 * Binds each bookmark row from the cursor into a favorites_item view: a thumbnail taken from a
 * file on disk or a cloud placeholder, the bookmark name, and a remove button wired to a
 * BookmarkRemoveClickListener. When the app enables OAuth and a user role is stored, rows whose
 * issue is missing from the user's issue id list are collapsed to GONE; a null or empty list shows
 * every row. The three branches repeat the same binding and differ only in the action number (0, 1
 * or 2) they pass to the listener.
 */
package com.alvavex.svenbenny.applib.favorites

import android.app.Activity
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import com.alvavex.svenbenny.applib.LibraryItemInfo
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.nostra13.universalimageloader.core.ImageLoader

import java.io.File

/**
 * Use Favorites cursor adapter.
 */
class FavoritesAdapter(val mActivity: Activity, layout: Int, c: Cursor?, from: Array<String>, to: IntArray, flags: Int) : SimpleCursorAdapter(mActivity, layout, c, from, to, 0) {
    /**
     * Holds the flags argument; the superclass is always given 0 as its flags, whatever is passed
     * here.
     */
    val mFlags: Int
    /**
     * Replaced with a new instance on every getView call.
     */
    var mLoginPreferences: LoginPreferences? = null
    /**
     * Replaces SimpleCursorAdapter's own binding and reads columns by name from this.cursor at the
     * given position. The position parameter is later overwritten with the row's vertical number,
     * and that number is what the remove listener receives.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var position = position
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.favorites_item, null)
        }
        // A recycled view may have been hidden while it showed another row, so the root and every
        // part are made visible again before binding.
        view!!.visibility = View.VISIBLE
        (view.findViewById(R.id.bookmark_item) as View).visibility = View.VISIBLE
        (view.findViewById(R.id.bookmark_thumbnail) as View).visibility = View.VISIBLE
        (view.findViewById(R.id.vertical_name) as View).visibility = View.VISIBLE
        (view.findViewById(R.id.remove_bookmark_button) as View).visibility = View.VISIBLE
        mLoginPreferences = LoginPreferences(mActivity.applicationContext)
        val cursor = this.cursor
        // The cursor must be moved before any column is read; all column reads below refer to this
        // row.
        cursor.moveToPosition(position)
        val type = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_TYPE))
        val issue_id = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))
        val vertical_id = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID))
        val issue_type = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE))
        val resource_manager = mActivity.resources
        // The !! throws if resources is null. The gate needs both the app_enable_oauth flag and a
        // stored user role; otherwise the branch with action 2 binds the row with no filtering.
        if (resource_manager?.getBoolean(R.bool.app_enable_oauth)!! && mLoginPreferences?.getOauthUserRole() != null) {
            val issueIds = mLoginPreferences?.getIssueIds()
            // A null or empty issue id list shows every row with action 1; a non-empty list shows
            // only rows whose issue id it contains.
            if (issueIds != null && !issueIds.isEmpty()) {
                if (issueIds.contains(issue_id)) {
                    var path: String? = null
                    val bookmark_thumbnail = view!!.findViewById(R.id.bookmark_thumbnail) as ImageView
                    val issueAvailable = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.Companion.COLUMN_ISSUE_AVAILABLE)) == 1
                    if (issueAvailable) {
                        // The type column holds text, and Integer.valueOf throws
                        // NumberFormatException for a non-numeric value. FAVORITES_MASK rows take
                        // their thumbnail path from a LibraryItemInfo filled from the issue
                        // folder; every other type builds a path for the single vertical.
                        when (Integer.valueOf(type)) {
                            FavoritesDatabaseHelper.Companion.FAVORITES_MASK -> {
                                val issueInfo = LibraryItemInfo()
                                issueInfo.fillFromPath(StringBuilder(issue_id).append(File.separator).toString())
                                path = issueInfo.thumbNailPath
                            }
                            else -> path = StringBuilder(issue_id).append(File.separator).append("verticals").append(File.separator).append(vertical_id).append(File.separator).append("thumbnails").append(File.separator).append(vertical_id).append(PORTRAIT_SUFFIX).toString()
                        }
                        if (issue_type == "pdf") {
                            path = "${issue_id}/${vertical_id}"
                        }
                        // Path is null only when the type is FAVORITES_MASK, the issue is not pdf,
                        // and LibraryItemInfo gives no thumbnail path; the cloud placeholder is
                        // then shown, stretched with FIT_XY.
                        if (path != null) {
                            ImageLoader.getInstance().displayImage("file:///" + path, bookmark_thumbnail)
                        } else {
                            bookmark_thumbnail.setImageResource(R.drawable.favorites_in_cloud)
                            bookmark_thumbnail.setScaleType(ImageView.ScaleType.FIT_XY)
                        }
                    } else {
                        // When the issue_available column is anything other than 1, no file is
                        // read and the placeholder is always shown.
                        bookmark_thumbnail.setImageResource(R.drawable.favorites_in_cloud)
                        bookmark_thumbnail.setScaleType(ImageView.ScaleType.FIT_XY)
                    }
                    val vertical_name = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.Companion.COLUMN_BOOKMARK_NAME))
                    val bookmark_name = view.findViewById(R.id.vertical_name) as TextView
                    bookmark_name.text = vertical_name
                    // The list index is replaced by the stored vertical number, so the listener
                    // receives that number rather than the row's index in the list.
                    position = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.Companion.COLUMN_VERTICAL_NUM))
                    val bookmark_remove_button = view.findViewById(R.id.remove_bookmark_button) as ImageView
                    // Action 0 marks a row bound for an OAuth user whose issue list contains this
                    // issue.
                    val clickListener = BookmarkRemoveClickListener(0, position, this, issue_id, vertical_id)
                    bookmark_remove_button.setOnClickListener(clickListener)
                } else {
                    // Issue not available to this user: hide the whole item
                    val bookmark_item_layout = view?.findViewById(R.id.bookmark_item) as LinearLayout
                    val bookmark_thumbnail = view!!.findViewById(R.id.bookmark_thumbnail) as ImageView
                    val bookmark_name = view.findViewById(R.id.vertical_name) as TextView
                    val bookmark_remove_button = view.findViewById(R.id.remove_bookmark_button) as ImageView
                    // Each child is hidden as well as the root view. The row is still counted by
                    // the adapter; it is collapsed on screen, not removed from the cursor.
                    bookmark_item_layout.visibility = View.GONE
                    bookmark_thumbnail.visibility = View.GONE
                    bookmark_name.visibility = View.GONE
                    bookmark_remove_button.visibility = View.GONE
                    view.visibility = View.GONE
                }
            } else {
                var path: String? = null
                val bookmark_thumbnail = view!!.findViewById(R.id.bookmark_thumbnail) as ImageView
                val issueAvailable = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.Companion.COLUMN_ISSUE_AVAILABLE)) == 1
                if (issueAvailable) {
                    when (Integer.valueOf(type)) {
                        FavoritesDatabaseHelper.Companion.FAVORITES_MASK -> {
                            val issueInfo = LibraryItemInfo()
                            issueInfo.fillFromPath(StringBuilder(issue_id).append(File.separator).toString())
                            path = issueInfo.thumbNailPath
                        }
                        else -> path = StringBuilder(issue_id).append(File.separator).append("verticals").append(File.separator).append(vertical_id).append(File.separator).append("thumbnails").append(File.separator).append(vertical_id).append(PORTRAIT_SUFFIX).toString()
                    }
                    if (issue_type == "pdf") {
                        path = "${issue_id}/${vertical_id}"
                    }
                    if (path != null) {
                        ImageLoader.getInstance().displayImage("file:///" + path, bookmark_thumbnail)
                    } else {
                        bookmark_thumbnail.setImageResource(R.drawable.favorites_in_cloud)
                        bookmark_thumbnail.setScaleType(ImageView.ScaleType.FIT_XY)
                    }
                } else {
                    bookmark_thumbnail.setImageResource(R.drawable.favorites_in_cloud)
                    bookmark_thumbnail.setScaleType(ImageView.ScaleType.FIT_XY)
                }
                val vertical_name = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.Companion.COLUMN_BOOKMARK_NAME))
                val bookmark_name = view.findViewById(R.id.vertical_name) as TextView
                bookmark_name.text = vertical_name
                position = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.Companion.COLUMN_VERTICAL_NUM))
                val bookmark_remove_button = view.findViewById(R.id.remove_bookmark_button) as ImageView
                // Action 1 marks a row bound for an OAuth user with a null or empty issue id list.
                val clickListener = BookmarkRemoveClickListener(1, position, this, issue_id, vertical_id)
                bookmark_remove_button.setOnClickListener(clickListener)
            }
        } else {
            var path: String? = null
            val bookmark_thumbnail = view!!.findViewById(R.id.bookmark_thumbnail) as ImageView
            val issueAvailable = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.Companion.COLUMN_ISSUE_AVAILABLE)) == 1
            if (issueAvailable) {
                when (Integer.valueOf(type)) {
                    FavoritesDatabaseHelper.Companion.FAVORITES_MASK -> {
                        val issueInfo = LibraryItemInfo()
                        issueInfo.fillFromPath(StringBuilder(issue_id).append(File.separator).toString())
                        path = issueInfo.thumbNailPath
                    }
                    else -> path = StringBuilder(issue_id).append(File.separator).append("verticals").append(File.separator).append(vertical_id).append(File.separator).append("thumbnails").append(File.separator).append(vertical_id).append(PORTRAIT_SUFFIX).toString()
                }
                if (issue_type == "pdf") {
                    path = "${issue_id}/${vertical_id}"
                }
                if (path != null) {
                    ImageLoader.getInstance().displayImage("file:///" + path, bookmark_thumbnail)
                } else {
                    bookmark_thumbnail.setImageResource(R.drawable.favorites_in_cloud)
                    bookmark_thumbnail.setScaleType(ImageView.ScaleType.FIT_XY)
                }
            } else {
                bookmark_thumbnail.setImageResource(R.drawable.favorites_in_cloud)
                bookmark_thumbnail.setScaleType(ImageView.ScaleType.FIT_XY)
            }
            val vertical_name = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.Companion.COLUMN_BOOKMARK_NAME))
            val bookmark_name = view.findViewById(R.id.vertical_name) as TextView
            bookmark_name.text = vertical_name
            position = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.Companion.COLUMN_VERTICAL_NUM))
            val bookmark_remove_button = view.findViewById(R.id.remove_bookmark_button) as ImageView
            // Action 2 marks a row bound with OAuth disabled or with no stored user role.
            val clickListener = BookmarkRemoveClickListener(2, position, this, issue_id, vertical_id)
            bookmark_remove_button.setOnClickListener(clickListener)
        }
        return view
    }

    companion object {
        /**
         * Appended after the vertical id to form the thumbnail file name inside the issue's
         * verticals/<id>/thumbnails folder.
         */
        const val PORTRAIT_SUFFIX = "_stwt_00.jpg"
    }

    init {
        mFlags = flags
    }
}
