/*
 * Builds the reading view for one issue and remembers where reading stopped. onCreateView takes
 * the path, URL and backwards flag from the arguments, restores the issue from saved state or
 * parses it from the path, picks a starting page and hands everything to MIBKit.createIssueView.
 * onResume and onStop write the pager position and path back to the preference file that
 * onCreateView reads on the next opening. onSaveInstanceState and onViewCreated carry the parsed
 * issue and the scrubber drawer state across re-creation.
 */
package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent
import com.alvavex.svenbenny.mibkit.MIBKit
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus
import java.io.File
import org.xml.sax.SAXException

/**
 * Fragment used to load and display Issue Pages
 */
class ContentFragment : BaseFragment() {
    //MEMBERS
    /**
     * Path of the MIB Issue being displayed
     */
    private var mMibPath: String? = null

    /**
     * Url of the MIB Issue being displayed
     */
    private var mMibUrl: String? = null
    /**
     * Shared through a RetainFragment under AlvaVexActivity.PLAYLIST_PLAYER_TAG, and its id holds
     * the hashCode of the issue path it was last filled for.
     */
    private var mPlaylistPlayer: PlaylistPlayer? = null

    /**
     * MIBIssue Assets
     */
    var mibIssue: MIBIssue? = null
        /**
         * Assigned only in onCreateView, from saved state or the parser, and left null when
         * parsing fails.
         */
        private set

    /**
     * Checks if issue option was set to only view backwards
     */
    var readMibBackwards = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        disableTitle()

        //disable pull to refresh since we never pull to refresh in the content fragment
        showPullToRefresh(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /** The store stays added under the reader and hides the reader's items; the reader, prepared after it, shows them again. */
    override fun onPrepareOptionsMenu(menu: Menu) {
        activity?.onPrepareOptionsMenu(menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var verticalPage = 0

        //PARSE MIB Issue ASSET
        val args = arguments
        // Arguments must be set, as newInstance does, or the !! throws; a null path returns no
        // view at all.
        mMibPath = args!!.getString("MIBPath")
        mMibUrl = args.getString("MIBUrl")
        if (mMibPath == null) return null
        readMibBackwards = args.getBoolean(READ_MIB_BACKWARDS_KEY)

        //PREFERENCES
        val preferences = requireActivity().getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val startingPositionPreferences =
            requireActivity().getSharedPreferences(START_POSITION_PREFERENCE, Context.MODE_PRIVATE)
        // A value of -1 means no one-time starting page is pending for this path.
        val startingPositionForIssue = startingPositionPreferences.getInt(mMibPath, -1)
        if (startingPositionForIssue != -1) {
            // A one-time starting position overrides the saved page
            verticalPage = startingPositionForIssue
            // Removing the entry makes the override apply to a single opening, and later openings
            // fall back to the saved page.
            startingPositionPreferences.edit().remove(mMibPath).apply()
        } else {
            var filePath = preferences.getString(ISSUE_KEY, "")
            // Trailing separators are aligned before comparing, so a stored "/x/issue" and a
            // requested "/x/issue/" (or the reverse) count as the same issue.
            if (mMibPath!!.endsWith(File.separator) && !filePath!!.endsWith(File.separator)) {
                filePath = filePath + File.separator
            } else if (filePath!!.endsWith(File.separator) && !mMibPath!!.endsWith(File.separator)) {
                filePath = filePath.substring(0, filePath.length - 1)
            }
            // The saved page applies only when the last issue stored by onResume or onStop is this
            // one; otherwise reading starts at page 0.
            if (mMibPath == filePath) verticalPage = preferences.getInt(VERTICAL_KEY, 0)
        }

        //CREATE MIB KIT
        val mibKit = MIBKit()

        //PARSING
        if (savedInstanceState != null) {
            //Restore the issue from the saved state
            mibIssue = savedInstanceState.getParcelable(ISSUE_KEY)
        }
        // Parsing is skipped when saved state already supplied the issue, and a SAXException is
        // only printed, leaving the issue null.
        if (mibIssue == null) {
            try {
                mibIssue = IssueParser.parse(mMibPath, resources)
            } catch (ex: SAXException) {
                ex.printStackTrace()
            }
        }
        if (mibIssue == null) return null
        // SETUP PLAYLIST PLAYER
        val retainFragment = RetainFragment.findOrCreateRetainFragment<Any>(
            requireFragmentManager(),
            AlvaVexActivity.PLAYLIST_PLAYER_TAG
        )
        // When nothing was retained this is null, the block below is skipped and no playlist is
        // loaded.
        mPlaylistPlayer = retainFragment.retainObject as PlaylistPlayer?
        if (mPlaylistPlayer != null && mPlaylistPlayer!!.id != mMibPath!!.hashCode()) {
            // A player still keyed to another issue is torn down, re-keyed to this path and
            // refilled with this issue's playlist media in order; a player already keyed to this
            // path is kept as it is.
            mPlaylistPlayer!!.destroy()
            mPlaylistPlayer!!.id = mMibPath!!.hashCode()
            mPlaylistPlayer!!.clearPlaylist(true)
            for (pmi in mibIssue!!.playlistMedia) {
                mPlaylistPlayer!!.append(pmi)
            }
        }

        //MIBIssue is available and assigned to the field, safe to post.
        EventBus.getDefault().post(MIBIssueAvailableEvent())
        val fulfilService = FulfillmentService.getService()
        var userAgent = ""
        if (fulfilService != null) {
            // Falls back to an empty string when the fulfillment service or its user agent is
            // missing.
            userAgent = fulfilService.userAgent ?: ""
        }
        LogUtils.d(LOG_TAG, "args: " + args.toString())
        // The host activity must be an AlvaVexActivity, or the cast and !! throw.
        return mibKit.createIssueView(
            this,
            (activity as AlvaVexActivity?)!!,
            verticalPage,
            mibIssue!!,
            mMibUrl,
            userAgent,
            readMibBackwards
        )
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        val preferences = requireActivity().getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        // Stores the pager's current item under VERTICAL_KEY and the path under ISSUE_KEY, which
        // onCreateView compares on the next opening; the URL and backwards flag are written too
        // but not read back in this class.
        if (preferences != null && mMibPath != null && view != null) {
            preferences.edit().putInt(
                VERTICAL_KEY,
                view!!.findViewById<IssueViewPager>(R.id.pager).currentItem
            ).putString(ISSUE_KEY, mMibPath).putString(URL_KEY, mMibUrl)
                .putBoolean(READ_MIB_BACKWARDS_KEY, readMibBackwards).apply()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (view != null) {
            // The safe cast leaves the flag unsaved when the layout has no ScrubberDrawer under
            // that id.
            val drawer = view!!.findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
            if (drawer != null) {
                outState.putBoolean(SCRUBBER_VISIBLE, drawer.isOpened)
            }
        }
        // Lets onCreateView skip reparsing the issue after re-creation.
        outState.putParcelable(ISSUE_KEY, mibIssue)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        val preferences = requireActivity().getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        // Repeated on stop so that the page reached while the fragment was visible is the one the
        // next onCreateView restores.
        if (preferences != null && mMibPath != null && view != null) {
            preferences.edit().putInt(
                VERTICAL_KEY,
                view!!.findViewById<IssueViewPager>(R.id.pager).currentItem
            ).putString(ISSUE_KEY, mMibPath).putString(URL_KEY, mMibUrl)
                .putBoolean(READ_MIB_BACKWARDS_KEY, readMibBackwards).apply()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The flag is true only if onSaveInstanceState found an open drawer, so the drawer is
        // reopened after re-creation.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SCRUBBER_VISIBLE)) {
            (requireView().findViewById<View>(R.id.scrubber_drawer) as ScrubberDrawer).animateOpen()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Ignores the argument and passes false to the host activity whatever the caller asks for.
     */
    override fun showPullToRefresh(aShow: Boolean) {
        (activity as AlvaVexActivity?)!!.enablePullTORefresh(false)
    }

    companion object {

        /**
         * Java callers also get an overload taking only the path and the backwards flag, with the
         * URL left null.
         */
        @JvmOverloads
        fun newInstance(aMIBPath: String?, aMIBUrl: String? = null, aReadMibBackwards: Boolean): ContentFragment {
            val args = Bundle()
            // PATH_KEY and URL_KEY match the literal keys that onCreateView reads back.
            args.putString(PATH_KEY, aMIBPath)
            args.putString(URL_KEY, aMIBUrl)
            args.putBoolean(READ_MIB_BACKWARDS_KEY, aReadMibBackwards)
            val fragment = ContentFragment()
            fragment.arguments = args
            return fragment
        }

        //CONSTANTS
        private val LOG_TAG = ContentFragment::class.java.simpleName

        /**
         * Preference file of one-time starting pages keyed by issue path, with each entry removed
         * once used.
         */
        val START_POSITION_PREFERENCE = "StartingPosition"

        val PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.ContentFragment"
        /**
         * Serves both as the preference key for the last issue path and as the saved-state key for
         * the parcelled issue.
         */
        val ISSUE_KEY = "issue"
        val CONTENT_TYPE = "cont_type"
        private val PATH_KEY = "MIBPath"
        private val SCRUBBER_VISIBLE = "scrubberVisible"
        val VERTICAL_KEY = "vertical"
        val URL_KEY = "MIBUrl"
        val ISSUE_NAME = "issueName"
        val USER_ROLE = "userRole"
        val READ_MIB_BACKWARDS_KEY = "readMibBackwards"
    }
}
