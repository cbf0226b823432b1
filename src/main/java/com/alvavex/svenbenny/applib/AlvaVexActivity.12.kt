package com.alvavex.svenbenny.applib

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent
import com.alvavex.svenbenny.applib.events.MIBIssueAvailableEvent
import com.alvavex.svenbenny.applib.events.NetworkConnectivityEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.applib.events.UpdateShareEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment
import com.alvavex.svenbenny.mibkit.fragments.TableOfContentFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.LogOutEvent
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import java.io.File

abstract class AlvaVexActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener,
    FavoriteCallbacks, ExternalLinkHandler, SemblePageNavigator,
    AlvaVexShareActionProvider.OnShareTargetSelectedListener {
    open inner class DrawerListAdapter(context: Context, resource: Int, objects: List<Triple<Int, String, Int>>) : ArrayAdapter<Triple<Int, String, Int>>(
        context,
        resource,
        objects
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                // Recycled rows are reused as they are; only a new row is inflated.
                convertView = layoutInflater.inflate(R.layout.nav_drawer_item, null)
            }
            // A null item throws below.
            val drawerItem = getItem(position) as Triple<Int, String?, Int?>?

            // Set the text of the drawer item.
            val tnavigationdraweritemtitle = convertView!!.findViewById<View>(R.id.navigation_drawer_item_title) as TextView

            // Set the icon of the drawer item.
            val inavigationdraweritemicon = convertView.findViewById<View>(R.id.navigation_drawer_item_icon) as ImageView


            inavigationdraweritemicon.setImageResource(drawerItem!!.first)
            tnavigationdraweritemtitle.text = drawerItem.second
            // The title is stored as the tag so the row can be identified by text.
            convertView.setTag(drawerItem.second)

            return convertView

        }
    }

    /**
     * CALLED ON MainThread:
     */
    fun onEventMainThread(event: LoadDemoMIBEvent) {
        if (!isFinishing) {
            // isDestroyed exists only from API 17, so older devices rely on the isFinishing check
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed) {
                    return
                }
            }

            showDemoMIB(false)
        }
    }

    open fun onEvent(event: InternalLinkEvent) {
        val linkPath = event.mDestination
        // Trailing empty segments are dropped, so "toc/open/" gives two segments, while "toc" or
        // "toc/" gives one and matches no branch below.
        val paths = linkPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Every branch needs a second segment as the action. Prefixes are compared ignoring case,
        // so "Scrubber/x" is handled like "scrubber/x".
        if (paths.size > 1 && paths[0].equals("scrubber", ignoreCase = true)) {
            val scrubberEvent = ScrubberEvent()
            scrubberEvent.mAction = paths[1]
            this.onEvent(scrubberEvent)
        } else if (paths.size > 1 && paths[0].equals("share", ignoreCase = true)) {
            if (paths[1].equals("open", ignoreCase = true)) {
                updateShareIntent()
                this.startActivity(
                    Intent.createChooser(
                        mShareIntent, resources.getString(
                            R.string.shareactionprovider_share_with_application
                        )
                    )
                )
            }
        } else if (paths.size > 1 && paths[0].equals("toc", ignoreCase = true)) {
            val open = paths[1].equals("open", ignoreCase = true)
            val close = paths[1].equals("close", ignoreCase = true)
            var toggle = paths[1].equals("toggle", ignoreCase = true)
            val toc = supportFragmentManager.findFragmentByTag(TOC_TAG)

            // Opens when asked to open, or on toggle while no TOC fragment is showing. Close, or
            // toggle while one is showing, falls to the removal branch; an unknown action after
            // "toc/" also removes an open TOC.
            if (open || (!close && toggle && toc == null)) {
                val contentPagerFragment = supportFragmentManager.findFragmentByTag(
                    resources.getString(R.string.nowreading_title)
                ) as ContentFragment?
                val mibIssue = contentPagerFragment!!.getMibIssue()!!
                val tocHtml = mibIssue.getTOC()
                // An issue without TOC html opens nothing, even on an explicit open.
                if (tocHtml != null) {
                    val tocDialogFragment = TableOfContentFragment.newInstance(
                        mibIssue
                    )
                    tocDialogFragment.show(supportFragmentManager, TOC_TAG)
                }
            } else if (toc != null) {
                // Removal allows state loss so that a link handled after onSaveInstanceState does
                // not throw.
                supportFragmentManager.beginTransaction().remove(toc).commitAllowingStateLoss()
            }
        } else if (paths.size > 1 && paths[0].equals("bookmarks", ignoreCase = true)) {
            val open = paths[1].equals("open", ignoreCase = true)
            val close = paths[1].equals("close", ignoreCase = true)
            var toggle = paths[1].equals("toggle", ignoreCase = true)
            val favorites = supportFragmentManager.findFragmentByTag(
                BOOKMARKS_TAG
            )

            // Same open/close/toggle rule as the TOC branch, keyed on BOOKMARKS_TAG.
            if (open || (!close && toggle && favorites == null)) {
                val fd: DialogFragment = FavoritesDialog.newInstance()
                // Fullscreen bookmarks go on the back stack so Back removes them; otherwise the
                // dialog is shown normally. The plain commit here, unlike the removal below, can
                // throw after state is saved.
                if (mBookmarksFullscreen) {
                    val ft = supportFragmentManager.beginTransaction()
                    ft.add(fd, BOOKMARKS_TAG).addToBackStack(null).commit()
                } else {
                    fd.show(supportFragmentManager, BOOKMARKS_TAG)
                }
            } else if (favorites != null) {
                supportFragmentManager.beginTransaction().remove(favorites).commitAllowingStateLoss()
            }
        } else if (paths.size > 1 && paths[0].equals("search", ignoreCase = true)) {
            val open = paths[1].equals("open", ignoreCase = true)
            if (open) {
                val contentPagerFragment = supportFragmentManager.findFragmentByTag(
                    resources.getString(R.string.nowreading_title)
                ) as ContentFragment?
                val sdf = SearchTextFragment.newInstance(
                    contentPagerFragment!!.getMibIssue(),
                    contentPagerFragment.getReadMibBackwards()
                )
                sdf.show(supportFragmentManager, SEARCH_TAG)
            }
        }

    }

    fun onEvent(event: VerticalSelectedEvent) {
        mCurrentVertical = event.mPosition
        mPdfContent = event.isPdfContent
    }

    fun onEventMainThread(event: AudioPlaylistEvent) {
        if (mAudioPlaylistPlayer != null) {
            mAudioPlaylistPlayer!!.handleEvent(event)
        }
    }

    fun onEventMainThread(event: ToggleMenuItemVisibilityEvent) {
        mMenuItemVisibility = event.visibility
        invalidateOptionsMenu()
    }


    fun onEventMainThread(event: MIBIssueAvailableEvent) {
        invalidateOptionsMenu()
    }

    fun onEventMainThread(event: LogOutEvent) {
        if (event.enable) {
            recreate()
        }
    }

    open fun onEventMainThread(event: DecompressEvent?) {
        // The exact class check skips subclasses of DecompressEvent, so only plain decompress
        // events reach this handler.
        if (event != null && event.javaClass == DecompressEvent::class.java && event.isDone) {
            val currentPath = event.mDecompressPath
            if (event.result && currentPath != null) {
                // The demo issue always opens directly; other issues prompt first when the
                // resource flag is set.
                if (resources.getBoolean(R.bool.notify_decompress_complete) && currentPath != demoMIBPath) {
                    val title = R.string.read_now_title
                    val msg = R.string.read_now_message
                    ReadNowAlertDialogFragment
                        .newInstance(title, msg, currentPath)
                        .show(
                            supportFragmentManager,
                            null
                        )
                } else {
                    newContentFragmentFromMIB(currentPath, isSingleIssue, false)
                }
            } else {
                // Clean up the decompress path when decompressing failed.
                if (currentPath != null) {
                    val file = File(currentPath)
                    if (file.exists()) {
                        MIBUtils.deleteDir(file)
                    }
                }
                Toast.makeText(
                    applicationContext,
                    R.string.decompress_error_notification_message,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


    /**
     * Title, message and path travel in arguments so the dialog can be rebuilt after a
     * configuration change.
     */
    class ReadNowAlertDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments!!.getInt(ARG_TITLE)
            val msg = arguments!!.getInt(ARG_MSG)
            val path = arguments!!.getString(ARG_PATH)
            val dialog = android.app.AlertDialog
                .Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(
                    android.R.string.yes,
                    { _, _ ->
                        val alvaVexActivity = activity as AlvaVexActivity
                        // Opens the issue with the host's current isSingleIssue value, read when
                        // the button is pressed.
                        alvaVexActivity.newContentFragmentFromMIB(path, alvaVexActivity.isSingleIssue, false)
                    }
                )
                .setNegativeButton(
                    android.R.string.no,
                    { dialog, _ -> dialog.cancel() }
                )
                .create()
            return dialog
        }

        companion object {
            private const val ARG_TITLE = "title"
            private const val ARG_MSG = "msg"
            private const val ARG_PATH = "path"
            fun newInstance(title: Int, msg: Int, path: String): ReadNowAlertDialogFragment {
                val args = Bundle().apply {
                    putInt(ARG_TITLE, title)
                    putInt(ARG_MSG, msg)
                    putString(ARG_PATH, path)
                }
                val fragment = ReadNowAlertDialogFragment().apply { arguments = args }
                return fragment
            }
        }
    }

    abstract fun pdfContent(pdfPath: String, pdfName: String?, pdfPageNo: Int)

    abstract fun htmlContentPath(contentPath: String)

    abstract fun switchVisibleFragment(name: String, index: Int)

    fun onEvent(event: UpdateShareEvent) {
        if (mShareActionProvider != null) {
            updateShareIntent()
            // mShareIntent is expected to be non-null after updateShareIntent; otherwise this
            // throws.
            mShareActionProvider!!.setShareIntent(mShareIntent!!)
        }
    }

    fun onEvent(event: NetworkConnectivityEvent) {
        // The flag keeps the receiver from being registered twice when the event repeats.
        if (event.getStartBroadcastReceiver() && !mNetworkReceiverRegistered) {
            registerReceiver(
                mOnNetworkConnectivityChanged,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
            mNetworkReceiverRegistered = true
        }
    }

    abstract fun onEventMainThread(event: SwitchFragmentEvent)

    /**
     * External intents are not handled by default.
     */
    override fun onExternalIntent(intent: Intent): Boolean {
        return false
    }

    companion object {
        /**
         * Fragment tags are the simple class names, used both to show the fragments and to find
         * them again.
         */
        @JvmField
        val BOOKMARKS_TAG: String = FavoritesDialog::class.java.simpleName
        @JvmField
        val TOC_TAG: String = TableOfContentFragment::class.java.simpleName
        @JvmField
        val SEARCH_TAG: String = SearchTextFragment::class.java.simpleName
    }

    @JvmField
    var mAudioPlaylistPlayer: PlaylistPlayer? = null
    @JvmField
    var mPdfContent = false
    @JvmField
    var mShareActionProvider: AlvaVexShareActionProvider? = null
    @JvmField
    var mShareIntent: Intent? = null
    @JvmField
    var isSingleIssue = false
    /**
     * Read back when the options menu is rebuilt after a visibility event.
     */
    @JvmField
    var mMenuItemVisibility = View.VISIBLE
    /**
     * -1 means no vertical has been selected yet.
     */
    @JvmField
    var mCurrentVertical = -1
    @JvmField
    var mBookmarksFullscreen = false
    @JvmField
    var mNetworkReceiverRegistered = false
}
