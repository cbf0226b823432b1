/*
 * Shows a full-screen dialog that lists the bookmarks of the open issue or PDF, lets the user
 * bookmark the current page, and jumps to a bookmark when one is tapped. onCreateDialog takes the
 * issue path from whichever content fragment is present. onStart binds FavoritesService, and on
 * connection the dialog registers its Messenger, builds a cursor loader for that path and restarts
 * the loader, whose cursor is swapped into FavoritesAdapter. When the service reports a favorite
 * added or removed, IncomingHandler forces a reload. onStop unregisters the Messenger and unbinds,
 * which pairs the binding with the start/stop lifecycle.
 */
package com.alvavex.designd.favorites.dialog

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.designd.favorites.adapter.FavoritesAdapter
import com.alvavex.designd.favorites.service.FavoritesService
import com.alvavex.designd.favorites.util.FavoritesDatabaseHelper
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.designd.reader.fragment.MibContentFragment
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.adapters.PDFViewAdapter
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.PdfViewPager
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference

/**
 * The dialog serves as its own LoaderCallbacks, but no loader exists until the service connects,
 * because onCreateLoader only returns the loader built in onServiceConnected.
 */
class FavoritesDialog : DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * This is null until the service connects and again after it disconnects; sends use ?. so they
     * are skipped while it is null.
     */
    internal var mFavoritesService:Messenger? = null
    private var mAdapter:FavoritesAdapter? = null
    /**
     * This is the reply address handed to the service for change notifications, and its handler
     * holds the dialog only weakly.
     */
    internal val mMessenger = Messenger(IncomingHandler(this))
    /**
     * It is built from the service for mIssueID once connected, returned by onCreateLoader, and
     * reloaded by IncomingHandler.
     */
    var mCursorLoader: SQLiteCursorLoader? = null
    /**
     * It is set in onCreateDialog, and both onServiceConnected and the plus button read it, so
     * neither may run before it has been assigned.
     */
    private lateinit var mIssueID:String
    internal var mBound = false

    /** Defines callbacks for service binding, passed to bindService()  */
    private val mConnection = object : ServiceConnection {
        // The client is registered first, then the loader is created and restarted. A
        // RemoteException during registration is swallowed, so loading goes on without update
        // notifications. FavoritesService.service must already be non-null here or the !! throws.
        // restartLoader discards any earlier loader with VFAV_LOADER_ID, so onCreateLoader picks
        // up the new one.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mFavoritesService = Messenger(service)
            mBound = true
            var msg = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            msg.replyTo = mMessenger
            try {
                mFavoritesService?.send(msg)
            } catch (e: RemoteException) {
            }
            mCursorLoader = FavoritesService.service!!.createVerticalSQLiteCursorLoader(mIssueID)
            loaderManager.restartLoader(VFAV_LOADER_ID, Bundle.EMPTY, this@FavoritesDialog)
        }

        // Only the service reference is cleared; the adapter keeps showing its last cursor.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mFavoritesService = null
            mBound = false
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // This applies the bookmark window animation and hides the status bar while the dialog is
        // shown.
        dialog.window?.attributes?.windowAnimations = R.style.BookmarksAnimationStyle
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val contentFragment = fragmentManager!!.findFragmentByTag("mib-content-fragment") as (MibContentFragment?)

        val pdfFragment = fragmentManager!!.findFragmentByTag("pdf-content-fragment") as (ShowPdfContentFragment?)

        // A visible PDF fragment takes priority over the MIB fragment, and its file path then
        // serves as the issue id. If neither fragment is found the dialog dismisses itself but
        // still returns the dialog it created.
        if (pdfFragment?.isVisible == true) {
            mIssueID = pdfFragment.pdfPath!!
        } else if (contentFragment != null) {
            mIssueID = contentFragment.mibIssue!!.mibPath
        } else {
            dismissAllowingStateLoss()
            return dialog
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view =  inflater.inflate(R.layout.dialog_favorites, container, false)

        val bookmarkListview = view.findViewById<ListView>(R.id.bookmarksListView)

        val from = arrayOf(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME)
        val to = intArrayOf(R.id.vertical_name)

        // The adapter starts without a cursor, so the list stays empty until onLoadFinished swaps
        // one in.
        mAdapter = FavoritesAdapter(activity!!, R.layout.favorites_item,  null, from, to, FavoritesDatabaseHelper.BOOKMARKS_MASK)
        bookmarkListview.adapter = mAdapter

        // This reads the vertical number at the tapped row, posts a JumpEvent so the reader can
        // move to that page, and then closes the dialog.
        bookmarkListview.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

            val cursor = mAdapter!!.cursor
            cursor.moveToPosition(position)
            val verticalNum = cursor.getInt(cursor.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))
            val jumpEvent = JumpEvent()
            jumpEvent.mVerticalPosition = verticalNum
            EventBus.getDefault().post(jumpEvent)
            dismiss()
        }



        // The PDF pager is used when the activity window has one; otherwise the current fragment
        // of the MIB pager supplies the bookmark.
        val plusButton = view.findViewById<ImageView>(R.id.favorites_plus_button)
        plusButton.setOnClickListener {
            val mibViewPager = activity!!.window.findViewById<IssueViewPager>(R.id.pager)
            val pdfViewPager = activity!!.window.findViewById<View>(R.id.pdf_view_pager) as? PdfViewPager
            lateinit var verticalId: String
            val pageNumToAdd: Int
            var type: String? = null
            lateinit var content2: String
            if (pdfViewPager != null) {
                // For PDFs the page index doubles as the vertical id, and the label counts pages
                // from 1: index 0 of a.pdf becomes "a.pdf, page 1".
                val pdfViewAdapter = pdfViewPager.adapter as PDFViewAdapter?
                verticalId = pdfViewPager.currentItem.toString()
                type = "pdf"
                pageNumToAdd = pdfViewPager.currentItem
                content2 = "${pdfViewAdapter!!.fileName}, page ${pageNumToAdd+1}"
            } else {
                val issueViewerAdapter = mibViewPager.adapter as IssueViewerAdapter
                // With no fragment cached for the current page there is nothing to bookmark.
                val currentFragment = issueViewerAdapter.getFragment(mibViewPager.currentItem) ?: return@setOnClickListener
                verticalId = currentFragment.verticalId
                content2 = currentFragment.verticalName
                pageNumToAdd = currentFragment.position
                type = "issue"
            }
            // A duplicate is refused with a toast before any callback, event or analytics row is
            // produced.
            if (FavoritesService.service!!.isVerticalFavorite(mIssueID, verticalId)) {
                Toast.makeText(activity, R.string.favorites_already_added, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                // Only these two activity types get the callback; in any other host the add still
                // posts its event and analytics row.
                if (activity is MibReaderActivity) {
                    (activity as MibReaderActivity).onFavoriteAdded(mIssueID, verticalId, content2, pageNumToAdd, 2, type, true, false, null)
                } else if (activity is ContentReaderActivity) {
                    (activity as ContentReaderActivity).onFavoriteAdded(mIssueID, verticalId, content2, pageNumToAdd, 2, type, true, false, null)
                }
                val event = FavoriteEvent()
                // mType 1 marks an addition, matching the 2 that FavoritesAdapter uses for a
                // removal.
                event.mType = 1
                event.mIssueID = mIssueID
                event.mVerticalID = verticalId
                event.mVerticalPosition = pageNumToAdd
                EventBus.getDefault().post(event)
                val verticalEvents = VerticalEvents()
                verticalEvents.setAnalytics_event_id(AlvaVexAnalyticsEvents().getEventId("Add bookmark"))
                verticalEvents.setVertical_id(verticalId)
                verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mIssueID))
                PushEventInDB.getInstance().insertInDB(activity, verticalEvents)
            }
        }


        return view
    }

    /**
     * This relies on mCursorLoader being set, which holds because restartLoader is called only
     * after it is assigned in onServiceConnected.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return mCursorLoader!!
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // swapCursor leaves the previous cursor open; closing it is left to the loader.
        mAdapter?.swapCursor(data);
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // The cursor is detached so the list stops reading it once the loader releases it.
        mAdapter?.swapCursor(null);
    }

    override fun onStart() {
        super.onStart()
        // Bind to FavoritesService
        Intent(activity, FavoritesService::class.java).also { intent ->
            activity!!.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }


    override fun onStop() {
        super.onStop()
        // The client is unregistered before unbinding so the service stops messaging this
        // Messenger; if it was never connected, nothing is sent.
        var msg = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        msg.replyTo = mMessenger
        try {
            mFavoritesService?.send(msg)
        } catch (e: RemoteException) {
        }
        activity!!.unbindService(mConnection)

    }


    /**
     * The handler holds the dialog through a WeakReference so a pending message cannot keep it
     * alive, and messages that arrive after it is collected are ignored.
     */
    internal class IncomingHandler(dialog: FavoritesDialog) : Handler() {
        var dialog:WeakReference<FavoritesDialog> = WeakReference<FavoritesDialog>(dialog)

        override fun handleMessage(msg: Message) {
            val favoritesDialog = dialog.get()
            if (favoritesDialog != null) {
                when (msg.what) {
                    // Either change reruns the existing query, and forceLoad delivers the new
                    // cursor to onLoadFinished.
                    FavoritesService.MSG_REMOVE_FAVORITE, FavoritesService.MSG_ADD_FAVORITE -> favoritesDialog.mCursorLoader!!.forceLoad()
                    else -> super.handleMessage(msg)
                }
            }

        }
    }

    companion object {
        /**
         * This is the id this dialog's loader uses with restartLoader in its LoaderManager.
         */
        const val VFAV_LOADER_ID = 42

        fun newInstance(): FavoritesDialog {
            var dialog = FavoritesDialog()
            // STYLE_NO_TITLE removes the title bar, and theme 0 keeps the default dialog theme.
            dialog.setStyle(STYLE_NO_TITLE, 0)
            return dialog
        }

    }

}
