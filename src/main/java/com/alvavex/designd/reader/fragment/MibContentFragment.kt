/*
 * Shows one parsed issue as a pager view and remembers where the reader left it. onCreateView
 * reads the path, optional URL and user agent that newInstance stored as arguments. It takes the
 * issue from saved state or parses it from the path, picks a starting page, and syncs the host
 * activity's audio playlist before MIBKit builds the view. onStop writes the pager's current page,
 * the path and the URL to a preferences file. The next onCreateView for the same path reads that
 * page back, so the two methods work as a pair through shared preferences.
 */
package com.alvavex.designd.reader.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.MIBKit
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import java.io.File
import org.xml.sax.SAXException

class MibContentFragment : Fragment() {
    private lateinit var mibPath: String
    private var mibUrl: String? = null
    private var userAgent: String? = null
    /**
     * Set only in onCreateView and carried across recreation by onSaveInstanceState; it stays null
     * when parsing fails, and then no view is built.
     */
    var mibIssue: MIBIssue? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Without a path there is nothing to open, so the host activity is closed and no view is
        // returned.
        if (!arguments!!.containsKey(PATH_KEY)) {
            activity?.finish()
            return null
        }

        val mibKit = MIBKit()
        mibPath = arguments!!.getString(PATH_KEY)!!
        mibUrl = arguments!!.getString(URL_KEY)
        userAgent = arguments!!.getString(USER_AGENT_KEY)
        try {
            // A restored parcel takes precedence, so parsing runs only on first creation; a
            // SAXException is logged and leaves the issue null, which the check below turns into
            // an exit.
            mibIssue = savedInstanceState?.getParcelable(ISSUE_KEY) ?: IssueParser.parse(
                mibPath, resources
            )
        } catch (e: SAXException) {
            Log.e(TAG, "Unable to parse issue: $e", e)
        }

        if (mibIssue == null) {
            Log.e(TAG, "Issue is null, exiting")
            activity?.finish()
            return null
        }

        val prefs = activity!!.getSharedPreferences(PREFERENCE_FILE, 0)
        val positionPrefs = activity!!.getSharedPreferences(START_POSITION_PREFERENCE, 0)
        // -1 means no one-shot start position was stored for this path.
        var startingPosition = positionPrefs.getInt(mibPath, -1)

        if (startingPosition != -1) {
            val positionEditor = positionPrefs.edit()
            // The entry is removed once read, so the override applies to this opening only and
            // later openings fall back to the remembered page.
            positionEditor.remove(mibPath).apply()
        } else {
            var savedIssuePath = prefs.getString(ISSUE_KEY, "")!!

            // Match the trailing separator of the saved path to mibPath before comparing
            if (mibPath.endsWith(File.separator)) {
                if (!savedIssuePath.endsWith(File.separator)) {
                    savedIssuePath = "$savedIssuePath${File.separator}"
                }
            } else {
                if (savedIssuePath.endsWith(File.separator)) {
                    savedIssuePath = savedIssuePath.substring(0, savedIssuePath.length - 1)
                }
            }

            // Resume at the page saved by onStop only when it was saved for this same issue; for
            // example, mibPath "/x/issue/" and a saved "/x/issue" compare equal after the
            // adjustment above, while any other issue starts at page 0.
            if (mibPath == savedIssuePath) {
                startingPosition = prefs.getInt(VERTICAL_KEY, 0)
            } else {
                startingPosition = 0
            }
        }

        activity!!.invalidateOptionsMenu()

        // A ClassCastException is thrown if the fragment is hosted by any other activity type.
        val activity = activity as MibReaderActivity
        val audioPlaylistPlayer = activity.audioPlaylistPlayer
        if (null != audioPlaylistPlayer) {
            val currentAudioPlaylistPlayerId = audioPlaylistPlayer.id
            // The player's id marks which issue its playlist belongs to. The playlist is rebuilt
            // from this issue's media only when the id differs, so recreating the view for the
            // same path leaves the player untouched.
            if (currentAudioPlaylistPlayerId != mibPath.hashCode()) {
                audioPlaylistPlayer.destroy()
                audioPlaylistPlayer.id = mibPath.hashCode()
                audioPlaylistPlayer.clearPlaylist(true)
                for (playlistMedia in mibIssue!!.playlistMedia) {
                    audioPlaylistPlayer.append(playlistMedia)
                }
            }
        }

        return mibKit.createIssueView(
            this,
            activity,
            startingPosition,
            mibIssue!!,
            mibUrl,
            userAgent,
            false
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ISSUE_KEY, mibIssue)
    }

    override fun onStop() {
        super.onStop()

        val prefs = activity!!.getSharedPreferences(PREFERENCE_FILE, 0)
        val editor = prefs.edit()

        // When no pager is found, the previously stored page stays in the file and only the path
        // and URL are overwritten.
        val pager = view?.findViewById<IssueViewPager>(R.id.pager)
        if (pager != null) {
            editor.putInt(VERTICAL_KEY, pager.currentItem)
        }

        // Read back by the path comparison in onCreateView, which decides whether the stored page
        // is reused.
        editor.putString(ISSUE_KEY, mibPath)
        editor.putString(URL_KEY, mibUrl)
        editor.apply()
    }

    companion object {
        const val ISSUE_KEY: String = "issue"
        const val PATH_KEY: String = "path"
        const val URL_KEY: String = "url"
        const val USER_AGENT_KEY: String = "user-agent"
        const val PREFERENCE_FILE: String = "com.alvavex.svenbenny.mibkit.ContentFragment"
        const val START_POSITION_PREFERENCE: String = "StartingPosition"
        const val TAG: String = "MibContentFragment"
        const val VERTICAL_KEY: String = "vertical"
        /**
         * Stores the values as arguments so they survive fragment recreation; the URL and user
         * agent may be null.
         */
        fun newInstance(mibPath: String, mibUrl: String? = null, userAgent: String?=null): MibContentFragment {
            val fragment = MibContentFragment()
            val args = Bundle()
            args.putString(PATH_KEY, mibPath)
            args.putString(URL_KEY, mibUrl)
            args.putString(USER_AGENT_KEY, userAgent)
            fragment.arguments = args
            return fragment
        }
    }
}
