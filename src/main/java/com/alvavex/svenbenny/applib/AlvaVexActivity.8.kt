package com.alvavex.svenbenny.applib

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.fragments.CompressDialogFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.PlaylistFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.CompressEvent
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.VerticalListElement
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.PlaylistPlayer
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import de.greenrobot.event.EventBus
import java.io.File

abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks,
    SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    companion object {
        /**
         * Both tags must be assigned before this activity uses them, or a lateinit access throws.
         */
        @JvmStatic lateinit var PLAYLIST_TAG: String
        @JvmStatic lateinit var COMPRESS_PROGRESS_TAG: String
    }

    /**
     * -1 means no vertical is current. The exit analytics code below checks the range before
     * reading verticalList.
     */
    @JvmField var mCurrentVertical = -1
    lateinit var mDrawerLayout: DrawerLayout
    @JvmField var mFavoritesService: Messenger? = null
    lateinit var mActionBarDrawable: ColorDrawable
    @JvmField var isSingleIssue = false
    @JvmField var mAudioPlaylistPlayer: PlaylistPlayer? = null
    @JvmField var mCompressProgressDialog: CompressDialogFragment? = null

    fun onEvent(event: SingleTapEvent) {
        if (shouldHideChrome()) return

        val count = supportFragmentManager.backStackEntryCount
        // This reads the top back stack entry, so the back stack must hold at least one entry
        // whenever a single tap is delivered.
        val currentEntry = supportFragmentManager!!.getBackStackEntryAt(count - 1)
        when (currentEntry!!.name) {
            resources.getString(R.string.nowreading_title) -> {
                val frag = supportFragmentManager!!.findFragmentByTag(resources.getString(R.string.nowreading_title)) as ContentFragment
                val visible: Boolean
                val scrubberDrawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
                if (scrubberDrawer != null) {
                    visible = supportActionBar!!.isShowing || scrubberDrawer.isOpened
                } else {
                    visible = false
                }

                // If long press only setting is set for the issue, a screen tap doesn't show
                // the chrome; it only hides it when it is visible.
                if (!frag.mibIssue!!.longPressOnly || visible) {
                    toggleScrubberActionBar()
                }
            }

        }
    }

    fun onEventMainThread(event: CompressEvent?) {
        // The exact class is compared, so events of a CompressEvent subclass are ignored here.
        if (event == null || event.javaClass != CompressEvent::class.java) return

        if (event.isStarted) {
            val progressDialogArguments = Bundle()
            progressDialogArguments.putInt(CompressDialogFragment.MAX_KEY, event.mNumOfEntries)
            // The arguments are set before show() so the dialog knows its maximum (the entry
            // count) when it is created.
            mCompressProgressDialog!!.arguments = progressDialogArguments

            mCompressProgressDialog!!.show(supportFragmentManager, COMPRESS_PROGRESS_TAG)
        }
        // A done event closes the dialog. Any other event, including the start event, passes its
        // progress to the dialog below.
        if (event.isDone) {
            if (mCompressProgressDialog != null) {
                // dismiss() is used while the fragment is added. Otherwise
                // dismissAllowingStateLoss() is tried, and a NullPointerException from it is
                // swallowed.
                if (mCompressProgressDialog!!.isAdded) {
                    mCompressProgressDialog!!.dismiss()
                } else {
                    try {
                        mCompressProgressDialog!!.dismissAllowingStateLoss()
                    } catch (e: NullPointerException) {
                        // fail silently
                    }

                }
            }
            // Success needs both a true result and an output path. In every other case, any partly
            // written output directory is deleted and the error toast is shown.
            if (event.result && event.mMIBPath != null) {
                Toast.makeText(applicationContext, R.string.compress_notification_message, Toast.LENGTH_SHORT).show()
            } else {
                if (event.mMIBPath != null) {
                    val file = File(event.mMIBPath)
                    if (file.exists()) {
                        MIBUtils.deleteDir(file)
                    }
                }

                Toast.makeText(applicationContext, R.string.compress_error_notification_message, Toast.LENGTH_SHORT).show()
            }
        } else {
            mCompressProgressDialog!!.setProgress(event.mProgress)
        }
    }

    /**
     * Override this method so that the favorite service will
     * add a favorite. After adding the favorite through the
     * favorites service, a vertical bookmark is posted to the event bus
     * for the analytics service to process.
     *
     * @param issueID           The ID identifying the issue by its name.
     * @param verticalID        The ID identifying the vertical by its name.
     * @param favoriteName      The name of the favorite
     * @param verticalNum       The vertical number of the favorite
     * @param type              The type of favorite
     * @param issueContentType  content type of issue this favorite is coming from, article only or magazine.
     * @param isLocal           true if the issue is locally available, false otherwise
     */
    override fun onFavoriteAdded(
        issueID: String,
        verticalID: String,
        favoriteName: String,
        verticalNum: Int,
        type: Int,
        issueContentType: String,
        isLocal: Boolean,
        readMibBackwards : Boolean,
        role : String?
    ) {
        val sendMessage = Message.obtain(null, FavoritesService.MSG_ADD_FAVORITE)
        val data = Bundle()
        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        data.putString(FavoritesService.FAVORITE_NAME_KEY, favoriteName)
        data.putInt(FavoritesService.VERTICAL_NUM_KEY, verticalNum)
        data.putInt(FavoritesService.FAVORITE_TYPE_KEY, type)
        data.putBoolean(FavoritesService.IS_LOCAL_KEY, isLocal)
        data.putString(FavoritesService.ISSUE_TYPE, issueContentType)
        data.putBoolean(FavoritesService.READ_MIB_BACKWARDS, readMibBackwards)
        data.putString(FavoritesService.ROLE,role)
        sendMessage.data = data
        try {
            // A RemoteException is ignored, so a failed send means the favorite is not stored, and
            // the caller is not told.
            mFavoritesService!!.send(sendMessage)
        } catch (ignored: RemoteException) {
        }

        // 2: vertical bookmark
        if (type == 2) {
            val event = AnalyticsEvent()
            event.mEventDescription = "Vertical Bookmarked"
            event.mParameters["issue"] = issueID
            event.mParameters["article"] = verticalID

            EventBus.getDefault().post(event)
        }
    }

    /**
     * Override this method so that the FavoritesService will remove
     * a favorite.
     *
     * @param issueID      The ID identifying the issue by its name.
     * @param verticalID   The ID identifying the vertical by its name.
     */
    override fun onFavoriteRemoved(issueID: String, verticalID: String) {
        val sendMessage = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
        val data = Bundle()
        data.putString(FavoritesService.ISSUE_ID_KEY, issueID)
        data.putString(FavoritesService.VERTICAL_ID_KEY, verticalID)
        sendMessage.data = data
        try {
            mFavoritesService!!.send(sendMessage)
        } catch (ignored: RemoteException) {
        }

    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open navigation drawer takes priority over every other back handling.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START)
                return true
            }

            // If there is only one issue if the swimlane,
            // close the scrubber when the back button is used.
            if (isSingleIssue) {
                // In single-issue mode, back always shows the now-reading fragment first, then
                // closes the scrubber or the action bar, one per press.
                switchVisibleFragment(resources.getString(R.string.nowreading_title), 0)
                val scrubberDrawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
                if (scrubberDrawer != null && scrubberDrawer.isOpened) {
                    scrubberDrawer.animateClose()
                    supportActionBar!!.hide()

                    // The action bar colour is reset each time the bar is hidden, so the next show
                    // starts from the default colour.
                    mActionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
                    return true
                } else {
                    if (supportActionBar!!.isShowing) {
                        supportActionBar!!.hide()

                        mActionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
                        return true
                    } else if (supportFragmentManager.backStackEntryCount <= 1) {
                        if (mAudioPlaylistPlayer != null) {
                            // The player is released and the reference cleared before finish(), so
                            // nothing keeps playing after exit.
                            mAudioPlaylistPlayer!!.destroy()
                            mAudioPlaylistPlayer = null
                        }

                        //kill the app and report app shutdown event
                        val appQuitEvent = AnalyticsEvent()
                        val currentFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? ContentFragment
                        if (currentFragment != null && currentFragment.mibIssue != null) {
                            // The exit event is posted only when the issue GUID is known. The app
                            // still finishes without it.
                            if (currentFragment.mibIssue?.issueGUID != null) {
                                appQuitEvent.mParameters["issue"] = currentFragment.mibIssue?.issueGUID
                                val currentVertical = currentFragment.mibIssue?.verticalList
                                var currentVerticalElement: VerticalListElement? =
                                    if (mCurrentVertical >= 0 && mCurrentVertical < currentVertical?.size ?: 0)
                                        currentVertical?.get(mCurrentVertical)
                                    else
                                        null
                                if (currentVerticalElement != null) {
                                    appQuitEvent.mParameters["article"] = currentVerticalElement.name
                                }
                                appQuitEvent.mEventDescription = "App Exit"
                                EventBus.getDefault().post(appQuitEvent)

                                // A rating hit is counted only if the reader was actually on
                                // screen at exit.
                                if (currentFragment.isVisible) {
                                    AppRater.getInstance(this@AlvaVexActivity).incrementEventHit()
                                }
                            }
                        }
                        finish()
                        return true
                    }

                    return false
                }
            } else {
                val lastFragmentInStack = supportFragmentManager.findFragmentByTag(resources.getString(R.string.issues_title))
                val archiveFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.archive_title))
                val currentFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title)) as? ContentFragment
                // If we are in playlist mode, always return to scrubber
                val fragment = supportFragmentManager.findFragmentByTag(PLAYLIST_TAG)
                // An open playlist is removed in one step. The action bar and scrubber are hidden,
                // and the action back button is enabled again.
                if (fragment is PlaylistFragment && fragment.isVisible) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                    if (supportActionBar != null) {
                        if (supportActionBar!!.isShowing) {
                            supportActionBar!!.hide()
                        }
                    }

                    val drawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
                    if (drawer != null && drawer.isOpened) {
                        drawer.animateClose()
                    }
                    enableActionBackButton(true)
                    return true
                }

                // If the scrubber is open, close it
                // If the action bar is visible outside the issues screen, hide it
                val drawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
                if (drawer != null && drawer.isOpened) {
                    drawer.animateClose()
                    // The action bar is hidden only when the issues fragment exists and is not
                    // visible, so on the issues screen the bar stays.
                    if (lastFragmentInStack != null && !lastFragmentInStack.isVisible) {
                        supportActionBar!!.hide()

                        mActionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
                    }
                    return true
                } else if (supportActionBar!!.isShowing) {
                    if (lastFragmentInStack != null && !lastFragmentInStack.isVisible) {
                        supportActionBar!!.hide()

                        mActionBarDrawable.color = resources.getColor(R.color.custom_actionbar_background_color)
                        return true
                    }
                }

                // This exit event is posted before the branches below, so it also fires when back
                // only moves from archive or reader to the issues screen.
                val appExitEvent = AnalyticsEvent()
                if (currentFragment != null && currentFragment.mibIssue != null) {
                    if (currentFragment.mibIssue?.issueGUID != null) {
                        appExitEvent.mParameters["issue"] = currentFragment.mibIssue?.issueGUID
                        val currentVertical = currentFragment.mibIssue?.verticalList
                        val currentVerticalElement: VerticalListElement? =
                            if (mCurrentVertical >= 0 && mCurrentVertical < currentVertical?.size ?: 0)
                                currentVertical?.get(mCurrentVertical)
                            else
                                null
                        if (currentVerticalElement != null) {
                            appExitEvent.mParameters["article"] = currentVerticalElement.name
                        }
                        appExitEvent.mEventDescription = "App Exit"
                        EventBus.getDefault().post(appExitEvent)
                    }
                }

                // If the user is in the archive, go back to the issues screen
                if (archiveFragment != null && archiveFragment.isVisible) {
                    // Leaving the archive clears the slideshow state, the clickable-area block and
                    // the stored HTML zip URL, so none of them carry over into the issues screen.
                    switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    pauseInlineVideo()
                    SlideShowObjectStateHandler.getInstance().clear()
                    ClickableAreaSingleton.getInstance().clearBlock()
                    PrefsHelper.writeUrl("html_zip_content_url", null)
                    return true
                } else if (lastFragmentInStack != null && lastFragmentInStack.isVisible) {
                    // If the user is in the issues screen, fall back to the default back handling
                    onBackPressed()
                    return true
                } else {
                    if (currentFragment != null && currentFragment.isVisible) {
                        AppRater.getInstance(this@AlvaVexActivity).incrementEventHit()
                    }
                    // The reader is left for the issues screen. Audio is stopped, not destroyed,
                    // so the player can be reused later.
                    switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    pauseInlineVideo()
                    ClickableAreaSingleton.getInstance().clearBlock()
                    if (mAudioPlaylistPlayer != null) {
                        mAudioPlaylistPlayer!!.stop()
                    }
                    SlideShowObjectStateHandler.getInstance().clear()
                    PrefsHelper.writeUrl("html_zip_content_url", null)
                    // false reports the key as not consumed even though the screen was switched.
                    return false
                }
            }
        }

        // Keys other than back go to the default handling.
        return super.onKeyUp(keyCode, event)
    }

}
