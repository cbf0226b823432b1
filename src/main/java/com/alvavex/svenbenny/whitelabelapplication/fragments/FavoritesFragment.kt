package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesAdapter
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import de.greenrobot.event.EventBus
import java.io.File
import java.lang.ref.WeakReference

class FavoritesFragment : BaseFragment(), AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /** Messenger object for the fragment.  */
    internal val mMessenger = Messenger(IncomingHandler(this))

    /** Communicates with the FavoritesService. Used to send messages to the service.  */
    internal var mFavoritesService: Messenger? = null

    /** Flag to check if the fragment is bound to the FavoritesService.  */
    internal var mBound: Boolean = false

    /** Loader object to load all data asynchronously.  */
    private var mCursorLoader: SQLiteCursorLoader? = null

    /** The adpater that connects the view with the data source.  */
    private var mAdapter: FavoritesAdapter? = null

    /** The positions of all the favorites that we want to remove.  */
    private val positionsToDelete = ArrayList<Int>()

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // The service is started.
            // Client receives the IBinder instance to communicate with the service.
            mFavoritesService = Messenger(service)

            // mBound is set before the client registration, so onStop will unbind even if the send
            // below throws.
            mBound = true

            // Register fragment as a new client of FavoritesService.
            val msg = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            // replyTo lets the service address this fragment later. onStop sends the same
            // messenger with MSG_REMOVE_CLIENT so the service can match and drop this client.
            msg.replyTo = mMessenger
            try {
                mFavoritesService!!.send(msg)
            } catch (e: RemoteException) {
                // TODO: Handle exception.
            }

            // Create the loader that loads all data asynchronously.
            val data = Bundle()
            // The loader is taken from the running service rather than built here, and
            // onCreateLoader hands back this same instance. It must therefore be assigned before
            // initLoader runs, or onCreateLoader would return null.
            mCursorLoader = FavoritesService.service!!.createAllSQLiteCursorLoader()

            // This is where we initialize the loader for this fragment.
            try {
                // initLoader keeps an existing loader with this ID if one survives, for example
                // after the service reconnects. restartLoader then drops that loader and calls
                // onCreateLoader again, so the loader just taken from the service is the one that
                // runs.
                loaderManager.initLoader(IFAV_LOADER_ID, data, this@FavoritesFragment)
                loaderManager.restartLoader(IFAV_LOADER_ID, data, this@FavoritesFragment)
            } catch (e: IllegalStateException) {
                LogUtils.e(LOG_TAG, "Unable to init loader", e)
            }

        }

        // This runs only when the service process is lost, not on unbindService. It marks the
        // service unusable until it reconnects.
        override fun onServiceDisconnected(name: ComponentName?) {
            mFavoritesService = null
            mBound = false
        }
    }

    /**
     * Callback class that listens to favorite removals.
     */
    internal class IncomingHandler(fragment: FavoritesFragment) : Handler() {

        /** The fragment that sends the request.  */
        var fragment: WeakReference<FavoritesFragment> = WeakReference(fragment)

        /**
         * The handler holds the fragment only weakly, so a message arriving after the fragment is
         * gone is ignored instead of keeping the fragment in memory.
         */
        override fun handleMessage(msg: Message) {
            val genericFragment = this.fragment.get()

            if (genericFragment != null) {
                when (msg.what) {
                    // The service reports that a favorite was removed, so the cursor is reloaded.
                    // The new cursor reaches the adapter through onLoadFinished.
                    FavoritesService.MSG_REMOVE_FAVORITE -> {
                        // Trigger an async reload. The loader will notify its listeners.
                        genericFragment.mCursorLoader!!.forceLoad()
                    }
                    else -> super.handleMessage(msg)
                }
            }
        }
    }

    override fun showPullToRefresh(pullToRefresh: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(pullToRefresh)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Pull to refresh is turned off while favorites are shown.
        showPullToRefresh(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Change the top of the app.
        changeActionBar(R.string.favorites_title)

        // The view is inflated without a parent, so root layout parameters in the XML are not
        // applied.
        val root = inflater.inflate(R.layout.favorites_fragment, null)
        val gridView = root.findViewById<View>(R.id.favoritesGridView) as AbsListView

        /*
         * Map the bookmark name to the text view.
         */
        val uiBindFrom = arrayOf(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME)
        val uiBindTo = intArrayOf(R.id.vertical_name)
        // The cursor starts as null. Items appear only after onLoadFinished swaps in the loaded
        // cursor.
        mAdapter = FavoritesAdapter(this!!.activity!!,
                R.layout.favorites_item, null,
                uiBindFrom, uiBindTo,
                FavoritesDatabaseHelper.BOOKMARKS_MASK)

        gridView.setAdapter(mAdapter)

        // Allow CAB for multiselection.
        gridView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE_MODAL
        // CHOICE_MODE_MULTIPLE_MODAL starts the CAB on a long press, and mChoiceListener then
        // tracks the checked positions.
        gridView.setMultiChoiceModeListener(mChoiceListener)

        gridView.onItemClickListener = this

        return root
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Shown again: favorites added meanwhile are loaded.
        if (!hidden) {
            mCursorLoader?.forceLoad()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateLoader(id: Int, data: Bundle?): Loader<Cursor> {
        return mCursorLoader!!
    }

    override fun onLoadFinished(cursorLoader: Loader<Cursor>, cursor: Cursor) {
        // swapCursor does not close the old cursor, so the loader stays responsible for it.
        mAdapter!!.swapCursor(cursor)
    }

    override fun onLoaderReset(cursorLoader: Loader<Cursor>) {
        // The adapter drops its cursor before the loader releases it.
        mAdapter!!.swapCursor(null)
    }

    override fun onStart() {
        super.onStart()

        // Bind to FavoritesService.
        activity!!.bindService(
                Intent(activity, FavoritesService::class.java),
                mConnection,
                Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        // Unbind from the service if it is running.
        if (!mBound) {
            return
        }

        // Unregister from FavoritesService.
        val msg = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        // This must be the same messenger object that was registered in onServiceConnected.
        msg.replyTo = mMessenger
        try {
            mFavoritesService!!.send(msg)
        } catch (e: RemoteException) {
            // TODO: Handle exception.
        }

        // Release information about the service's state.
        activity!!.unbindService(mConnection)

    }

    override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
        LogUtils.d(LOG_TAG, "Item clicked: " + position)
        // The adapter's current cursor decides what the clicked position means.
        val gridView = view!!.findViewById<View>(R.id.favoritesGridView) as AbsListView

        val ia: FavoritesAdapter = gridView.adapter as FavoritesAdapter
        val cursor = ia.cursor
        cursor.moveToPosition(position)

        // Only a value of exactly 1 counts as available. Any other value leads to the download or
        // purchase path.
        val isAvailable = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE)) == 1
        if (isAvailable) {
            val vertPos = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))
            val pathToIssue = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))

            // Get the bookmark name.
            val bookmarkName = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME))
            val issueType = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE))
            val mibInReverse = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_READ_MIB_BACKWARDS))

            // Get the Now Reading fragment; there is none before an issue has been opened.
            val nowReadingFragment = fragmentManager!!.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? ContentFragment
            val mibIssue = nowReadingFragment?.mibIssue

            // Get the current MIB path. If null, then we are probably in a non-MIB issue.
            val currentMibIssuePath = mibIssue?.mibPath

            // Check if the issue is a plain HTML5 or grid issue.
            val plainIssue = File(pathToIssue, "index.html")
            val gridIssue = File(pathToIssue, "grid.json")

            // Handle video issues.
            if (issueType != null && issueType == "video" && File(pathToIssue).exists()) {
                val intent = Intent(activity, MediaActivity::class.java)
                intent.putExtras(MediaActivity.createBundle(pathToIssue + "/data"))
                activity!!.startActivity(intent)
            } else if (issueType != null && issueType == "pdf") {
                val pdfUrl = pathToIssue
                // The bookmark name is split on commas, and only the first piece is passed on. For
                // example, "Intro,3" gives "Intro". A name without a comma is passed whole.
                val chapterInfo = bookmarkName.split(",")
                val openPdfContentEvent = OpenPdfContent(
                        activity!!.resources.getString(R.string.pdf_content),
                        pdfUrl,
                        chapterInfo[0],
                        vertPos,
                        false)

                EventBus.getDefault().post(openPdfContentEvent)
            } else if (plainIssue.exists()) {
                // The file is a plain HTML5 issue.
                val url = "file://" + pathToIssue + "/index.html"
                val openContentEvent = OpenHtmlContentEvent(
                        activity!!.resources.getString(R.string.non_mib_content_title),
                        url,
                        false)

                EventBus.getDefault().post(openContentEvent)
            } else if (gridIssue.exists()) {
                // The file is an image grid issue. The grid.json file can be found there.
                val dirPath = File(pathToIssue).path

                val openGridContentEvent = OpenGridContent(
                        activity!!.resources.getString(R.string.grid_content),
                        dirPath,
                        false)

                EventBus.getDefault().post(openGridContentEvent)
            } else if (pathToIssue != currentMibIssuePath) {
                // Send a load issue event so the content fragment can handle it.
                val mibEvent = LoadNewMIBEvent()
                mibEvent.mMIBPath = pathToIssue

                // Check if the MIB should be read backwards.
                if (issueType == "mib" && mibInReverse == 1) {
                    // If the issue is read backwards, the event is also flagged so the content
                    // fragment reads the MIB in reverse.
                    val issueInfo = IssueXmlParser.getVerticalsCount(File(pathToIssue + "/issue.xml"))
                    mibEvent.mStartVertical = issueInfo
                    mibEvent.mReadMibBackwards = true
                } else {
                    mibEvent.mStartVertical = vertPos
                }

                EventBus.getDefault().post(mibEvent)
            } else {
                // Issue already open, jump in current MIB.
                val jumpEvent = JumpEvent()

                // Check if we have to read this MIB backwards.
                if (issueType == "mib" && mibInReverse == 1) {
                    // The count is read from the currently open MIB's path. This branch is only
                    // reached when that path equals pathToIssue.
                    val issueInfo = IssueXmlParser.getVerticalsCount(File(currentMibIssuePath + "/issue.xml"))
                    jumpEvent.mVerticalPosition = issueInfo

                } else {
                    jumpEvent.mVerticalPosition = vertPos
                }

                EventBus.getDefault().post(jumpEvent)

                // Remove the current fragment.
                fragmentManager!!.beginTransaction().remove(this).commit()

                // And switch back to the Now Reading fragment.
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.nowreading_title)))
            }
        } else {
            // Switch to the issues fragment.
            EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))

            // Thise should ask whether the user wants to download the issue now (if it is not downloaded yet).
            // The path to the issue contains the bundle ID, which we need to retrieve the according product.
            val pathToIssue = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))
            val issueId: Long
            try {
                // Get the bundle ID which is the latest directory in the path.
                val indexOfBundleId = pathToIssue.lastIndexOf(File.separator) + 1
                val bundleIdStr = pathToIssue.substring(indexOfBundleId)

                // Now that we have the bundle ID, we can look up the according product.
                val bundleId = java.lang.Long.parseLong(bundleIdStr)
                issueId = bundleId
            } catch (e: NumberFormatException) {
                Toast.makeText(activity, R.string.favorite_download_failure_string, Toast.LENGTH_LONG).show()
                return
            }

            // Look through the entire product list for the issue.
            val list = IssueManager.getInstance()!!.productList
            val issue = list.getProductItem(issueId, 0)

            // Could this be null?
            if (null != issue) {
                // Issues ready to download ask for confirmation first. Issues ready to purchase
                // start the purchase flow. Any other state does nothing.
                if (issue.state == ProductInfo.STATE_READY_TO_DOWNLOAD) {
                    // If the product is not downloaded yet and it can be downloaded now, ask if the
                    // user wants to download it now.
                    FavoriteDownloadAlertDialog.newInstance(
                            R.string.favorites_download_title,
                            R.string.favorites_download_message,
                            pathToIssue).show(fragmentManager!!, null)
                }

                if (issue.state == ProductInfo.STATE_READY_TO_PURCHASE) {
                    // Let the user know that the product is not downloaded yet and it needs to be
                    // bought/subscribed first.
                    EventBus.getDefault().post(PurchaseProductEvent(issue))
                }
            }
        }
    }

    /**
     * Confirmation dialog to ask whether the issue should be downloaded now or not.
     */
    class FavoriteDownloadAlertDialog : DialogFragment() {

        companion object {
            /**
             * Create a new instance of FavoriteDownloadAlertDialog, providing "title", "msg" and "path" as arguments.
             */
            fun newInstance(title: Int, msg: Int, path: String): FavoriteDownloadAlertDialog {
                val fd = FavoriteDownloadAlertDialog()

                // Supply title, message and path as arguments.
                val args = Bundle()
                args.putInt("title", title)
                args.putInt("msg", msg)
                args.putString("path", path)
                // The values go into the arguments bundle so the dialog can be rebuilt with the
                // same title, message and path after recreation.
                fd.arguments = args

                return fd
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments!!.getInt("title")
            val msg = arguments!!.getInt("msg")
            val path = arguments!!.getString("path")

            return AlertDialog.Builder(activity as AppCompatActivity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener {
                        di, i ->
                        // Switch to the issues fragment.
                        EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))

                        try {
                            // The bundle ID is taken from the path the same way as in onItemClick.
                            // If it is not a number, the dialog closes without starting a
                            // download.
                            val indexOfBundleId = path!!.lastIndexOf(File.separator) + 1
                            val bundleIdStr = path.substring(indexOfBundleId)

                            val bundleId = java.lang.Long.parseLong(bundleIdStr)
                            IssueManager.getInstance()!!.startDownload(bundleId)
                        } catch (e: NumberFormatException) {
                        }
                    })
                    .setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { di, i -> di.cancel() })
                    .create()
        }
    }

    /**
     * The listener class for the CAb that deletes the selected items.
     */
    private val mChoiceListener = object : AbsListView.MultiChoiceModeListener {
        override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long,
                                               checked: Boolean) {
            if (checked) {
                // Positions are stored in the order they were checked. Checking the same position
                // twice without unchecking it adds it twice.
                positionsToDelete.add(position)
            } else {
                // With an Int list, Kotlin's remove(element) removes the first matching value, not
                // the item at that index.
                positionsToDelete.remove(position)
            }

        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.delete -> {
                    deleteSelectedItems()
                    // Finishing the mode closes the CAB after the remove requests have been sent.
                    mode.finish()
                    return true
                }
                else -> return false
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Inflate the menu for the CAB
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.delete_contextual_menu, menu)
            // The list is cleared each time the action mode starts, so selections from an earlier
            // session are not carried over.
            positionsToDelete.clear()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Here you can perform updates to the CAB due to
            // an invalidate() request
            return false
        }
    }

    /**
     * Delete the currently selected items from the GridView.
     */
    private fun deleteSelectedItems() {
        val view = view!!
        val gridView = view.findViewById<View>(R.id.favoritesGridView) as AbsListView
        val ia = gridView.adapter as FavoritesAdapter
        val cursor = ia.cursor

        // Positions refer to the cursor as it was when the items were checked. Reloads triggered
        // by removals replace the adapter's cursor asynchronously, but this loop keeps using the
        // cursor captured above.
        for (i in positionsToDelete) {
            // Now we can safely extract the data we need.
            cursor.moveToPosition(i)
            val toDeleteIssueID = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_ISSUE_ID))
            val toDeleteVerticalID = cursor.getString(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID))
            // The vertical position is read only for the event. The service message carries only
            // the issue ID and the vertical ID.
            val verticalPosition = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))

            // Build a message and send it to the service.
            val request = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)

            // Append all the data that we need.
            val bundle = Bundle()
            bundle.putString(FavoritesService.ISSUE_ID_KEY, toDeleteIssueID)
            bundle.putString(FavoritesService.VERTICAL_ID_KEY, toDeleteVerticalID)
            request.data = bundle

            // Try to send the message to the service for deletion.
            try {
                // If the service is not bound, mFavoritesService is null here and this call
                // throws.
                mFavoritesService!!.send(request)
            } catch (e: RemoteException) {
                // TODO: Handle exception.
            }

            // Notify listeners about the removed favorite (issue ID, vertical ID, vertical position).
            val event = FavoriteEvent()
            event.mIssueID = toDeleteIssueID
            event.mVerticalID = toDeleteVerticalID
            event.mVerticalPosition = verticalPosition
            // The event is posted whether or not the send succeeded.
            EventBus.getDefault().post(event)
        }
    }

    companion object {

        /** The tag for the log cat output.  */
        private val LOG_TAG = FavoritesFragment::class.java!!.getSimpleName()

        /** The loader ID of the async loader that retrieves the favorites.  */
        val IFAV_LOADER_ID = 43
    }

}
