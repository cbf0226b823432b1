/*
 * Shows a full-screen dialog that lists the bookmarks saved for the issue or PDF being read, and
 * lets the user bookmark the current page. onCreateDialog picks the path to use from a visible PDF
 * fragment or else the content fragment. onStart binds to FavoritesService; once connected, the
 * dialog registers its messenger, gets a cursor loader for that path and restarts it, and the
 * loader's cursor feeds the list adapter. The service's add and remove messages force the loader
 * to reload, and onStop unregisters and unbinds. Tapping a row posts a JumpEvent, while the plus
 * button records a favorite, posts a FavoriteEvent and stores an analytics event.
 */
package com.alvavex.svenbenny.applib.favorites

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
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.adapters.PDFViewAdapter
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.PdfViewPager

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference

class FavoritesDialog : DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreateView with no cursor; the loader callbacks supply and clear its cursor.
     */
    private var mAdapter: FavoritesAdapter? = null

    /**
     * Messenger to the bound service, set on connection and cleared on disconnection, so onStop's
     * safe call sends nothing while unconnected.
     */
    internal var mFavoritesService: Messenger? = null

    /**
     * Path of the issue or PDF whose bookmarks are shown; it is the key for the loader, the
     * duplicate check and new favorites.
     */
    private var mIssueID: String? = null

    /**
     * Passed as replyTo so the service can deliver its messages to IncomingHandler.
     */
    internal val mMessenger = Messenger(IncomingHandler(this))

    /**
     * Built only when the service connects; onCreateLoader returns it, so the loader must not be
     * started before that.
     */
    private var mCursorLoader: SQLiteCursorLoader? = null

    private var mLoginPreferences: LoginPreferences? = null

    internal var mBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Supplies the OAuth user role passed along with each new favorite.
        mLoginPreferences = LoginPreferences(activity?.applicationContext)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg: Dialog = super.onCreateDialog(savedInstanceState)
        val wnd: Window = dlg.window!!
        wnd.attributes.windowAnimations = R.style.BookmarksAnimationStyle
        dlg.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val fragManager = fragmentManager!!

        val contentFrag = fragManager.findFragmentByTag(
                resources.getString(R.string.nowreading_title)) as? ContentFragment
        val pdfFrag = fragManager.findFragmentByTag(
                resources.getString(R.string.pdf_content)) as? ShowPdfContentFragment
        // A visible PDF fragment wins; the content fragment is used only when no PDF is visible
        // and it has an issue loaded.
        if (pdfFrag != null && pdfFrag.isVisible) {
            mIssueID = pdfFrag.pdfPath
        } else if (contentFrag != null && contentFrag.mibIssue != null) {
            mIssueID = contentFrag.mibIssue!!.mibPath
        } else {
            // With neither source there is no path to show bookmarks for, so the dialog closes
            // itself; the state-loss variant does not throw if state was already saved.
            dismissAllowingStateLoss()
            return dlg
        }

        return dlg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        val viewContent = inflater.inflate(R.layout.favorites_dialog, null)
        val listView = viewContent.findViewById<ListView>(R.id.bookmarksListView)

        // Maps the bookmark name column onto the row's text view.
        val from = arrayOf(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME)
        val to = intArrayOf(R.id.vertical_name)

        mAdapter = FavoritesAdapter(
        activity!!
        , R.layout.favorites_item
        , null
        , from
        , to
        , FavoritesDatabaseHelper.BOOKMARKS_MASK)

        listView.adapter = mAdapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, clickedView: View?, position: Int, id: Long) {
                // The cursor is moved to the tapped row before the vertical number is read from
                // it.
                val c = mAdapter!!.cursor
                c.moveToPosition(position)
                val pos = c.getInt(c.getColumnIndex(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM))
                val e = JumpEvent()
                e.mVerticalPosition = pos
                // Subscribers on the default EventBus can navigate to that vertical; the dialog
                // then closes.
                EventBus.getDefault().post(e)
                dismiss()
            }
        }
        val plusButton = viewContent.findViewById<ImageView>(R.id.favorites_plus_button)

        plusButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Both pagers are looked up, and the PDF pager takes precedence when present.
                val pager = activity!!.window.findViewById<View>(R.id.pager) as? IssueViewPager
                val pdf_pager = activity!!.window.findViewById<View>(R.id.pdf_view_pager) as? PdfViewPager

                lateinit var verticalID: String
                lateinit var favoriteName: String
                var pos = 0
                var type = ""
                if (pdf_pager != null) {
                    val adapter = pdf_pager.adapter as PDFViewAdapter?
                    verticalID = pdf_pager.getCurrentItem().toString()
                    favoriteName = adapter!!.fileName + ", page " + (pdf_pager.getCurrentItem() + 1)
                    pos = pdf_pager.getCurrentItem()
                    type = "pdf"
                } else {
                    // In issue mode the issue pager and its adapter must exist, or the !! throws.
                    val adapter = pager!!.adapter as IssueViewerAdapter?
                    val f = adapter!!.getFragment(pager.getCurrentItem()) ?: return
                    // If no fragment is cached for the current page, there is nothing to
                    // bookmark and the click is ignored.
                    if (f != null) {
                        verticalID = f.verticalId
                        favoriteName = f.getVerticalName()
                        pos = f.getPosition()
                    }
                    type = "issue"
                }
                // Checked through the service's static instance; an already saved vertical only
                // shows a toast and nothing else runs.
                if (FavoritesService.service!!.isVerticalFavorite(mIssueID, verticalID)) {
                    Toast.makeText(activity, R.string.favorites_already_added, Toast.LENGTH_SHORT).show()
                } else {
                    (activity as AlvaVexActivity).onFavoriteAdded(mIssueID!!, verticalID, favoriteName, pos, 2, type, true, false, mLoginPreferences?.getOauthUserRole())
                    // Refreshes the PDF adapter so its pages redraw after the change.
                    if (pdf_pager != null) {
                        (pdf_pager.getAdapter() as PDFViewAdapter?)!!.notifyDataSetChanged()
                    }

                    // Tells subscribers which issue, vertical and position were just added.
                    val e = FavoriteEvent()
                    e.mType = 1
                    e.mIssueID = mIssueID
                    e.mVerticalID = verticalID
                    e.mVerticalPosition = pos
                    EventBus.getDefault().post(e)

                    // The analytics event ID is looked up by the name "Add bookmark", and the
                    // issue ID is derived from the path.
                    val verticalEv = VerticalEvents()
                    val mag_plus_event_id = AlvaVexAnalyticsEvents().getEventId("Add bookmark")
                    verticalEv.analytics_event_id = mag_plus_event_id
                    verticalEv.vertical_id = verticalID
                    verticalEv.issue_id = IssueIdFromPath.getIssueID(mIssueID)

                    PushEventInDB.getInstance().insertInDB(activity, verticalEv)

                }
            }
        })

        return viewContent
    }


    /**
     * Hands the loaded cursor to the adapter, which refreshes the list.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        mAdapter!!.swapCursor(data)
    }

    /**
     * Ignores the ID and arguments and returns the loader prepared in onServiceConnected.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return mCursorLoader!!
    }

    /**
     * Detaches the cursor so the list stops using data the loader is releasing.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        mAdapter!!.swapCursor(null)
    }

    override fun onStart() {
        // Binding here pairs with unbinding in onStop; BIND_AUTO_CREATE starts the service if it
        // is not running.
        super.onStart()
        // Bind to Favs service
        activity!!.bindService(Intent(activity, FavoritesService::class.java), mConnection,
                Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Unregister from Favs service
        var msg: Message = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        // replyTo tells the service which client messenger to drop.
        msg.replyTo = mMessenger
        try {
            mFavoritesService?.send(msg)
        } catch (e: RemoteException) {
            // Service crashed, nothing we can do
        }
        // Ends the connection opened in onStart.
        activity!!.unbindService(mConnection)
    }

    ////////////////////////////////////////////////////////////////////

    companion object {
        fun newInstance(): FavoritesDialog {
            val frag = FavoritesDialog()
            // No title bar; theme 0 keeps the default dialog theme.
            frag.setStyle(STYLE_NO_TITLE, 0)
            return frag
        }

        /**
         * Loader ID used when restarting the favorites loader.
         */
        val VFAV_LOADER_ID = 42
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            mFavoritesService = Messenger(service)
            // Flag set here and cleared on disconnection.
            mBound = true

            // Register client to Favs service
            val msg = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            msg.replyTo = mMessenger
            try {
                mFavoritesService!!.send(msg)
            } catch (e: RemoteException) {
                // Service crashed, nothing we can do
            }
            // Builds the loader for the current path, which onCreateLoader will return.
            mCursorLoader = FavoritesService.service!!.createVerticalSQLiteCursorLoader(mIssueID!!)
            // Restarting discards any earlier loader with this ID, so a reconnection queries
            // afresh.
            loaderManager.restartLoader(VFAV_LOADER_ID, Bundle.EMPTY, this@FavoritesDialog)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing the messenger makes onStop skip sending the removal message.
            mFavoritesService = null
            mBound = false
        }
    }

    /**
     * Holds the dialog weakly so queued messages do not keep a dismissed dialog in memory.
     */
    class IncomingHandler(dialog: FavoritesDialog) : Handler() {
        var dialog: WeakReference<FavoritesDialog>

        override fun handleMessage(msg: Message) {
            // Force database reload when favorites/bookmarks are modified
            dialog.get()?.let {
                // Add and remove notices force a fresh query; other codes go to default handling,
                // and messages arriving after the dialog is collected are dropped.
                when(msg.what) {
                    FavoritesService.MSG_REMOVE_FAVORITE,
                    FavoritesService.MSG_ADD_FAVORITE ->
                        it.mCursorLoader!!.forceLoad()
                    else -> super.handleMessage(msg)
                }
            }
        }

        init {
            this.dialog = WeakReference(dialog)
        }
    }


}
