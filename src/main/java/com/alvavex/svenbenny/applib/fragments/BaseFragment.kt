/*
 * Shared base for screens that drive the host activity's toolbar title and menu-icon visibility,
 * with the icon changes sent as EventBus events rather than through direct calls. changeActionBar
 * hides the icons and shows a text title, while disableTitle does the reverse. Hiding a screen
 * posts a hide event, and destroying one posts a show event. onDestroy also checks the fragment
 * tagged with the "now reading" title: if that ContentFragment is not itself being removed and its
 * issue file is gone from disk, a LoadDemoMIBEvent is posted. The companion holds a reflective
 * handle to Fragment's child fragment manager field, which is null if the lookup fails.
 */
package com.alvavex.svenbenny.applib.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.LoadDemoMIBEvent
import com.alvavex.svenbenny.applib.events.ToggleMenuItemVisibilityEvent
import com.alvavex.svenbenny.mibkit.utils.LogUtils

import de.greenrobot.event.EventBus

import java.io.File
import java.lang.reflect.Field

abstract class BaseFragment : Fragment() {

    abstract fun showPullToRefresh(show: Boolean)

    /**
     * Requires an attached AlvaVexActivity, because the hard cast fails otherwise; disableTitle
     * uses a safe cast and simply does nothing in that case.
     */
    fun changeActionBar(titleId: Int) {
        //Hide MenuIcons
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.GONE))
        (activity as AlvaVexActivity).run {
            val appCompatActionBar = supportActionBar!!
            appCompatActionBar.setDisplayShowTitleEnabled(false)
            toolbarTitle!!.visibility = View.VISIBLE
            toolbarTitle!!.setText(titleId)

            appCompatActionBar.setDisplayShowCustomEnabled(false)
            // Runs after the title is set, so in single-issue builds the back-button handling is
            // applied last.
            checkSingleIssue()
        }
    }

    fun disableTitle() {
        //Unhide MenuIcons: the reader is added over the store, which stays
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.VISIBLE))
        (activity as? AlvaVexActivity)?.run {
            val appCompatActionBar = supportActionBar!!
            appCompatActionBar.setDisplayShowTitleEnabled(false)
            toolbarTitle!!.visibility = View.GONE
        }
    }

    fun checkSingleIssue() {
        // The app counts as single-issue when either of the two boolean resources is true.
        val isSingleIssueApp = resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon)
        // With no attached activity this method does nothing.
        if (isSingleIssueApp && activity != null) {
            val mActivity = activity as AlvaVexActivity
            mActivity.handleToolBarBackClick()
            mActivity.isToolbarBackButtonVisible = false
        }
    }

    fun inflateView(id: Int, container: ViewGroup, attachToRoot: Boolean): View {
        // When attachToRoot is true, LayoutInflater returns the container; otherwise it returns
        // the inflated layout's root.
        return LayoutInflater.from(activity).inflate(id, container, attachToRoot)
    }


    override fun onDestroy() {
        val appCompatActionBar = (activity as AppCompatActivity).supportActionBar
        val isSingleIssueApp = resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon)
        if (isSingleIssueApp) {
            appCompatActionBar!!.setDisplayShowCustomEnabled(false)
        }
        //Unhide MenuIcons
        EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.VISIBLE))
        //check if issue is deleted
        val fragmentManager = fragmentManager
        // The content fragment is found by the tag string resource, so the lookup only succeeds if
        // it was added with that exact tag.
        val content_tag = resources.getString(R.string.nowreading_title)
        val contentFrag = fragmentManager!!.findFragmentByTag(content_tag) as? ContentFragment
        if (contentFrag != null) {
            // Skips a content fragment that is itself leaving, and skips a null issue or path;
            // only a path whose file no longer exists triggers the demo load.
            if (!contentFrag.isRemoving) {
                contentFrag.mibIssue?.mibPath?.let {
                    val issueFile = File(it)
                    if (!issueFile.exists()) {
                        EventBus.getDefault().post(LoadDemoMIBEvent())
                    }
                }
            }
        }
        // The base call comes last, after every step that reads activity, resources and
        // fragmentManager.
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        //Hide MenuIcons when a screen (the reader too) is hidden for a top-level screen
        if (hidden) EventBus.getDefault().post(ToggleMenuItemVisibilityEvent(View.GONE))
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        @JvmField
        val LOG_TAG: String = BaseFragment::class.java.simpleName

        /* Reflective, accessible handle to Fragment's private child fragment manager */
        @JvmField
        val sChildFragmentManagerField: Field? = try {
            // Only NoSuchFieldException is caught, and then the field is null, so every reader
            // must handle null.
            Fragment::class.java.getDeclaredField("mChildFragmentManager").apply {
                isAccessible = true
            }
        } catch (e: NoSuchFieldException) {
            LogUtils.e(LOG_TAG, "Error getting mChildFragmentManager field", e)
            null
        }
    }
}
