/*
 * Fetches an RSS feed whose URL comes from the fragment arguments and lists its items in a
 * RecyclerView. onActivityCreated and the refresh menu item each start a FetchFeedTask when a
 * connection is available; otherwise they show a toast. The task parses the feed off the main
 * thread into mFeedModelList, then onPostExecute either builds the adapter or reports an error.
 * attachedActivity is set in onAttach and cleared in onDetach, and it is checked before UI work,
 * so results arriving after detachment are dropped. onDestroy cancels the latest task.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.rssFeed.RssFeedListAdapter
import com.alvavex.svenbenny.whitelabelapplication.rssFeed.RssFeedModel
import com.alvavex.svenbenny.whitelabelapplication.rssFeed.RssFeedProvider

import java.io.IOException

import org.xmlpull.v1.XmlPullParserException

class RSSFeedFragment : BaseFragment() {

    val TAG = RSSFeedFragment::class.simpleName

    lateinit var mRecyclerView: RecyclerView

    lateinit var feedProgressBar: ProgressBar

    /**
     * Holds only the most recently started task, which is the one onDestroy cancels.
     */
    var fetchFeedTask: FetchFeedTask? = null

    /**
     * Set by both onAttach overloads and cleared in onDetach; null means detached, so each use is
     * guarded first.
     */
    var attachedActivity: Activity? = null

    /**
     * Written by doInBackground and read in onPostExecute; stays null until a parse succeeds.
     */
    private var mFeedModelList: MutableList<RssFeedModel>? = null

    /**
     * Read from the arguments in onCreate; the task may prepend a scheme, and later refreshes
     * reuse the changed value.
     */
    private var urlLink: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            attachedActivity = context
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        attachedActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate; this throws if the fragment was created without arguments.
        urlLink = this.arguments!!.getString(WhiteLabelActivity.RSS_FEED_URL)
        super.onCreate(savedInstanceState)
    }

    /**
     * The views assigned here are lateinit and are used by FetchFeedTask, which onActivityCreated
     * starts only after this method has run.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.rss_feed_title)
        val view = inflateView(R.layout.rss_feed_view, container!!, false)
        mRecyclerView = view.findViewById(R.id.rss_feed_recycler_view)
        feedProgressBar = view.findViewById(R.id.feed_progress_bar)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Enables onPrepareOptionsMenu and onOptionsItemSelected, so the refresh item is shown and
        // handled.
        this.setHasOptionsMenu(true)
        // Pull-to-refresh is always turned off here whatever the argument is; the cast fails if
        // the host is not a AlvaVexActivity or is detached.
        showPullToRefresh(false)

        if (attachedActivity != null ) {
            if (NetworkUtils.isConnectionAvailable(attachedActivity!!)) {
                fetchFeedTask = FetchFeedTask()
                fetchFeedTask!!.execute()
            } else {
                Toast.makeText(attachedActivity!!, attachedActivity!!.resources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
            }
        }

        // Records a "View menu RSS" analytics row every time, whether or not a fetch started.
        val appEvents = AppEvents()
        appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("View menu RSS")
        PushEventInDB.getInstance().insertInDB(activity, appEvents)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDetach() {
        super.onDetach()
        attachedActivity = null
    }

    override fun onDestroy() {
        super.onDestroy()
        if (fetchFeedTask != null) {
            // cancel(true) may interrupt the background work, and a cancelled AsyncTask does not
            // reach onPostExecute.
            fetchFeedTask!!.cancel(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.refresh) {
            if (attachedActivity != null) {
                if (NetworkUtils.isConnectionAvailable(attachedActivity!!)) {
                    fetchFeedTask = FetchFeedTask()
                    fetchFeedTask!!.execute()
                } else {
                    Toast.makeText(attachedActivity!!, attachedActivity!!.resources.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                }
            }
            // Returns true even when detached or offline, so the click never reaches the
            // superclass.
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Makes the refresh item visible each time the menu is prepared; its clicks are handled in
     * onOptionsItemSelected.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val refreshMenu = menu.findItem(R.id.refresh)
        refreshMenu.isVisible = true
    }

    override fun showPullToRefresh(show: Boolean) {
        (attachedActivity as AlvaVexActivity).enablePullTORefresh(false)
    }

    inner class FetchFeedTask : AsyncTask<Void,Void,Boolean>() {
        override fun onPreExecute() {
            feedProgressBar.visibility = View.VISIBLE
        }

        /**
         * Runs off the main thread; a false result makes onPostExecute show the fetch error toast.
         */
        override fun doInBackground(vararg voids: Void?): Boolean? {
            //check for null or empty feed url
            if (TextUtils.isEmpty(urlLink)) {
                return false
            }

            try {
                if (!urlLink!!.startsWith("http://") && !urlLink!!.startsWith("https://")) {
                    urlLink = "http://" + urlLink
                }
                val rssFeedProvider = RssFeedProvider()
                mFeedModelList = rssFeedProvider.parse(urlLink!!)
            } catch (e: IOException) {
                // Network failures and XML parse failures both become false instead of
                // propagating.
                return false
            } catch (e1: XmlPullParserException) {
                return false
            }
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            // result cannot be null because every path in doInBackground returns a Boolean. The
            // list is shown only if parsing succeeded and the fragment is still attached.
            if (result!! && mFeedModelList != null && attachedActivity != null) {
                val adapter = RssFeedListAdapter(mFeedModelList!!, attachedActivity!!)
                mRecyclerView.layoutManager = LinearLayoutManager(attachedActivity)
                mRecyclerView.adapter = adapter
                feedProgressBar.visibility = View.GONE
            } else {
                if (attachedActivity != null) {
                    Toast.makeText(attachedActivity, attachedActivity!!.resources.getString(R.string.fetch_feed_error), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
