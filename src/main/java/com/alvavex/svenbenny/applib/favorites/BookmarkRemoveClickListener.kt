/*
 * Handles a tap on the remove button of a favorites row. It calls the hosting activity to drop the
 * favorite, posts the removal on the default EventBus, and writes a "Remove bookmark" analytics
 * row to the local database. FavoritesAdapter creates one listener per bound row and passes it the
 * row's vertical number, issue id and vertical id, plus the adapter itself so the listener can
 * reach the adapter's activity.
 */
package com.alvavex.svenbenny.applib.favorites

import android.view.View

import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks

import de.greenrobot.event.EventBus

/**
 * This class is responsible to delete the favorite.
 * The action selects the adapter branch (0, 1 or 2) that created the listener; all of them remove alike.
 */
class BookmarkRemoveClickListener(private val action: Int, private val verticalPosition: Int, private val adapter: FavoritesAdapter, private val issueId: String?, private val verticalId: String?) : View.OnClickListener {
    /**
     * Runs three steps in a fixed order: the activity callback, then the EventBus post, then the
     * analytics insert. The activity must implement FavoriteCallbacks, or the cast throws
     * ClassCastException before anything else happens.
     */
    override fun onClick(view: View?) {
        // Only the values 0, 1 and 2 are handled; any other action goes to the else branch and
        // throws NullPointerException before any step runs.
        when (action) {
            0 -> {
                val activity = adapter.mActivity
                (activity as FavoriteCallbacks).onFavoriteRemoved(issueId, verticalId)
                var event = FavoriteEvent()
                // The event carries type 2 with the issue id, the vertical id and a vertical
                // position; that position is the row's stored vertical number as set by
                // FavoritesAdapter, not the row's index in the list.
                event.mType = 2
                event.mIssueID = issueId
                event.mVerticalID = verticalId
                event.mVerticalPosition = verticalPosition
                EventBus.getDefault().post(event)
                val verticalEvent = VerticalEvents()
                // The analytics id is looked up by the label "Remove bookmark" on a new
                // AlvaVexAnalyticsEvents, and the stored issue id is derived from the full issueId
                // through IssueIdFromPath rather than copied as is.
                verticalEvent.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Remove bookmark")
                verticalEvent.vertical_id = verticalId
                verticalEvent.issue_id = IssueIdFromPath.getIssueID(issueId)
                PushEventInDB.getInstance().insertInDB(adapter.mActivity, verticalEvent)
            }
            1 -> {
                val activity = adapter.mActivity
                (activity as FavoriteCallbacks).onFavoriteRemoved(issueId, verticalId)
                var event = FavoriteEvent()
                event.mType = 2
                event.mIssueID = issueId
                event.mVerticalID = verticalId
                event.mVerticalPosition = verticalPosition
                EventBus.getDefault().post(event)
                var verticalEvent = VerticalEvents()
                verticalEvent.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Remove bookmark")
                verticalEvent.vertical_id = verticalId
                verticalEvent.issue_id = IssueIdFromPath.getIssueID(issueId)
                PushEventInDB.getInstance().insertInDB(adapter.mActivity, verticalEvent)
            }
            2 -> {
                val activity = adapter.mActivity
                (activity as FavoriteCallbacks).onFavoriteRemoved(issueId, verticalId)
                var event = FavoriteEvent()
                event.mType = 2
                event.mIssueID = issueId
                event.mVerticalID = verticalId
                event.mVerticalPosition = verticalPosition
                EventBus.getDefault().post(event)
                var verticalEvent = VerticalEvents()
                verticalEvent.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Remove bookmark")
                verticalEvent.vertical_id = verticalId
                verticalEvent.issue_id = IssueIdFromPath.getIssueID(issueId)
                PushEventInDB.getInstance().insertInDB(adapter.mActivity, verticalEvent)
            }
            else -> throw NullPointerException()
        }
    }
}
