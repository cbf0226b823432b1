/*
 * Lists downloaded issues in a multi-choice list and deletes the checked ones after the user
 * confirms in a dialog. onCreateView fills the list from IssueManager's filtered data. With OAuth
 * enabled and a user role present, the rows come from ManageOAuth's local issues; otherwise only
 * ready issues are shown. The options menu and the action mode both turn the checked positions
 * into ProductInfo items and pass them to ArchiveDialog through its arguments bundle. On
 * confirmation the dialog stops or removes the reader for each matching issue, deletes the issue,
 * clears the saved search data and records an analytics event. The companion-level preferences and
 * editor are set in onCreateView, so that must have run before the dialog is confirmed.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.ArchiveAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener

import de.greenrobot.event.EventBus

import java.lang.reflect.Field
import java.util.ArrayList

/**
 * Also receives item clicks from the list it builds; the checked state itself is kept by the list
 * view.
 */
class ArchiveFragment : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Assigned in onCreateView and force-unwrapped by both delete handlers, so those handlers only
     * work once the view exists.
     */
    private var mIssuesListView: AbsListView? = null
    /**
     * Dialog asking the user to confirm the removal of the selected issues
     */
    class ArchiveDialog : DialogFragment() {
        /**
         * Holds no state, so the single instance in its companion is shared by every dialog.
         */
        class CancelClickListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                di.cancel()
            }

            companion object {
                val CANCEL_LISTENER = CancelClickListener()
            }
        }

        /**
         * Reads back the three values newInstance stored, so the keys here must match the keys
         * written there.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments!!.getInt("title")
            val msg = arguments!!.getInt("msg")
            val b = arguments!!.getParcelableArrayList<ProductInfo>("items")
            // The host must be an AppCompatActivity for supportFragmentManager, and later also an
            // AlvaVexActivity for the cast after the loop.
            val c = activity as AppCompatActivity?
            return AlertDialog.Builder(c!!).setTitle(title).setMessage(msg)
                    .setPositiveButton(android.R.string.yes) { dialog, which ->
                        for (p in b!!) {
                            // Get rid of the "now reading" fragment
                            val contentFragment = c.supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? ContentFragment
                            // The reader counts as showing an issue only if it is not already
                            // being removed and its MIB path equals the item's issue directory; a
                            // match posts a "stop" audio playlist event on the default EventBus.
                            if (contentFragment != null
                                    && !contentFragment.isRemoving
                                    && contentFragment.mibIssue != null
                                    && p.issueDirectory != null
                                    && p.issueDirectory == contentFragment.mibIssue!!.getMIBPath()) {
                                val action = AudioPlaylistEvent()
                                action.mAction = "stop"
                                EventBus.getDefault().post(action)
                            }
                            var isDemo = WhiteLabelActivity().getDemoAvailabe()
                            if (!isDemo
                                    && contentFragment != null
                                    && !contentFragment.isRemoving
                                    && contentFragment.mibIssue != null
                                    && p.issueDirectory != null
                                    && p.issueDirectory == contentFragment.mibIssue!!.getMIBPath())
                                // Skipped in demo mode. Otherwise the "now reading" fragment is
                                // removed only when it shows the issue being deleted.
                                c.supportFragmentManager.beginTransaction().remove(contentFragment).commit()

                            // Runs after the reader fragment's removal has been queued, so that
                            // fragment is on its way out before its files go.
                            IssueManager.getInstance()!!.deleteIssue(p)


                            // The saved search data is removed at most once: after the first item
                            // the commit is done, contains returns false, and later items skip
                            // this block.
                            if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                                mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                                mEditor!!.commit()
                            }
                            // Each deleted item gets its own analytics row, which carries the
                            // item's price, currency code and id as a string.
                            var mIssueEvents = IssueEvents();
                            mIssueEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Delete issue")
                            mIssueEvents.price = p.price
                            mIssueEvents.currency = p.currencyCode
                            mIssueEvents.product_id = p.id.toString()
                            // For example, a product type of "subscriptions-api" is logged as
                            // "subscription", and any other type, including null, is logged as
                            // "issue".
                            if (p.productType == "subscriptions-api") {
                                mIssueEvents.analytics_type = "subscription"
                            } else {
                                mIssueEvents.analytics_type = "issue"
                            }
                            PushEventInDB.getInstance().insertInDB(c, mIssueEvents);

                        }
                        // Runs once after all items are handled: it leaves the archive screen,
                        // hides the back button and clears the activity's archive flag.
                        c.supportFragmentManager.popBackStack()
                        (c as AlvaVexActivity).enableActionBackButton(false)
                        c.isArchiveFragment = false


                    }.setNegativeButton(android.R.string.no, CancelClickListener.CANCEL_LISTENER).create()
        }

        companion object {

            /**
             * Creates a new instance of [ArchiveDialog] and puts the title,
             * the message and the items in the [Bundle] of the fragment
             *
             * @param title The string resource id of the dialog title
             * @param msg   The string resource id of the dialog message
             * @param items The issues to remove
             * @return The newly created dialog
             */
            fun newInstance(title: Int, msg: Int, items: ArrayList<ProductInfo>): ArchiveDialog {
                // Keeping the values in the fragment arguments lets the framework rebuild the
                // dialog with the same title, message and items.
                val b = Bundle()
                b.putInt("title", title)
                b.putInt("msg", msg)
                b.putParcelableArrayList("items", items)
                val d = ArchiveDialog()
                d.arguments = b
                return d
            }
        }
    }

    /**
     * The listener for the action mode of the list view
     */

    private val mActionModeListener = object : ActionMode.Callback {
        // Uses the same delete menu as onCreateOptionsMenu, so both paths share the R.id.delete
        // item.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.delete_contextual_menu, menu)
            return true
        }

        // Nothing changes in the menu after creation, hence false.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        // Gathers the checked rows in list order. For example, if the count is 3 and positions 0
        // and 2 are checked, two items are passed on. The mode is finished only when something was
        // selected; with no selection it stays open.
        override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
            if (menuItem.itemId == R.id.delete) {
                val count = mIssuesListView!!.count
                val checked = mIssuesListView!!.checkedItemPositions
                val itemsToArchave = ArrayList<ProductInfo>()
                // When the count is 0 the range is empty and no dialog is shown.
                for (i in 0..count - 1) {
                    if (checked.get(i))
                        itemsToArchave.add(mIssuesListView!!.getItemAtPosition(i) as ProductInfo)
                }
                if (!itemsToArchave.isEmpty()) {
                    val dialog = ArchiveDialog.newInstance(R.string.archive_dialog_title, R.string.archive_dialog_message, itemsToArchave)
                    dialog.show(fragmentManager!!, null)
                    mode.finish()
                }
            }
            return true
        }

        // Each end of action mode pops the back stack, including the finish that follows showing
        // the dialog.
        override fun onDestroyActionMode(mode: ActionMode) {
            fragmentManager?.popBackStack()
        }

    }

    /**
     * Turns on the options menu and creates the login preferences that onCreateView needs for the
     * OAuth check.
     */
    override    fun onCreate(savedInstanceState: Bundle?){

        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mLoginPreferences = LoginPreferences(activity?.applicationContext);

    }

    /**
     * Clears the existing items first, so only the delete action is offered while this fragment is
     * shown.
     */
    override    fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater){
        menu.clear();
        inflater.inflate(R.menu.delete_contextual_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);


    }

    /**
     * Puts the action bar into removal mode and turns off pull-to-refresh; onDetach turns
     * pull-to-refresh back on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AlvaVexActivity).actionBarForRemoveIssues();
        (activity as AlvaVexActivity).enablePullTORefresh(false)
    }

    private var mLoginPreferences: LoginPreferences? = null;


    override    fun onCreateView(inflater: LayoutInflater, container: ViewGroup? , savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.archive_list_view, null)
        mIssuesListView = v.findViewById<View>(R.id.archive_list) as AbsListView
        // Mode 0 is Context.MODE_PRIVATE. The preferences and editor are stored in the companion
        // so the dialog can reach them.
        mSharedPreferences = activity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, 0)

        mEditor = mSharedPreferences!!.edit()
        val filteredData = IssueManager.getInstance()!!.productList.filteredData

        var archiveAdapter:ArchiveAdapter? = null;


        // If getLocalIssues returns null, the adapter stays null and the list shows no rows.
        if (resources.getBoolean(R.bool.app_enable_oauth) && mLoginPreferences?.getOauthUserRole()!=null) {
            var localIssues = ManageOAuth.getInstance(activity?.applicationContext).getLocalIssues(filteredData);
            if (localIssues != null)
                archiveAdapter = ArchiveAdapter(activity!!, 0,localIssues)

        } else {
            // Keeps only items in STATE_READY. For example, with five filtered items of which two
            // are ready, the list has two rows.
            val readyData = ArrayList<ProductInfo>()
            for (n in filteredData) {
                if (n.state == ProductInfo.STATE_READY) {
                    readyData.add(n)
                }
            }
            archiveAdapter = ArchiveAdapter(activity!!, 0,readyData)
        }

        // Multiple-choice mode makes checkedItemPositions track each toggled row for the delete
        // handlers.
        mIssuesListView!!.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        mIssuesListView!!.adapter = archiveAdapter

        mIssuesListView!!.onItemClickListener = this

        // With these flags, image loading continues during a normal scroll and pauses only while
        // the list is flung.
        mIssuesListView!!.setOnScrollListener(PauseOnScrollListener(ImageLoader.getInstance(), false, true))

        return v
    }

    override    fun onViewCreated(view: View, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Turns pull-to-refresh back on, undoing the change made in onActivityCreated.
     */
    override    fun onDetach(){
        super.onDetach()
        (activity as AlvaVexActivity).enablePullTORefresh(true)
    }

    /**
     * Uses the same collection logic as the action mode and still returns the superclass result
     * after showing the dialog.
     */
    override    fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.delete) {
            val count = mIssuesListView!!.count
            val checked = mIssuesListView!!.checkedItemPositions
            val itemsToArchave = ArrayList<ProductInfo>()
            for (i in 0..count - 1) {
                if (checked.get(i))
                    itemsToArchave.add(mIssuesListView!!.getItemAtPosition(i) as ProductInfo)
            }
            if (!itemsToArchave.isEmpty()) {
                val dialog = ArchiveDialog.newInstance(R.string.archive_dialog_title, R.string.archive_dialog_message, itemsToArchave)
                dialog.show(fragmentManager!!, null)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override    fun onItemClick(parent: AdapterView<*>, itemView: View, position: Int, id: Long) {
        val positions = mIssuesListView!!.checkedItemPositions

    }


    companion object {

        val LOG_TAG = ArchiveFragment::class.java.simpleName

        /**
         * Set once when the companion is first initialized: below API 21 it holds Fragment's
         * private mChildFragmentManager field made accessible, otherwise null.
         */
        private var sChildFragmentManagerField: Field? = null

        /**
         * Static, so these are shared by every instance of the fragment and by ArchiveDialog.
         */
        private var mSharedPreferences: SharedPreferences? = null
        private var mEditor: SharedPreferences.Editor? = null
        private  val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
        private  val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"

        init {

            // If the field is missing, the lookup failure is logged and the stored value stays
            // null.
            if (Build.VERSION.SDK_INT < 21) {
                var f: Field? = null
                try {
                    f = Fragment::class.java.getDeclaredField("mChildFragmentManager")
                    f!!.setAccessible(true)

                } catch (e: NoSuchFieldException) {
                    LogUtils.e(LOG_TAG, "Error getting mChildFragmentManager field", e)
                }

                sChildFragmentManagerField = f
            } else
                sChildFragmentManagerField = null
        }
    }
}
