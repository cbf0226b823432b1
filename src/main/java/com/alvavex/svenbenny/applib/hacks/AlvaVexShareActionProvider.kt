/*
 * Supplies a share action for menus and app bars. As an action view it returns an
 * AlvaVexActivityChooserView bound to the chooser model. As a submenu it lists the model's
 * activities directly, up to mMaxShownActivityCount of them, and moves the full list into a "see
 * all" submenu when there are more. Each operation looks up the model again by
 * mShareHistoryFileName, so changing that name sends all later intents, menus and clicks to the
 * model for the new name. A click on a menu item asks the model to choose that activity by item id
 * and starts the intent it returns.
 */
package com.alvavex.svenbenny.applib.hacks

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import androidx.core.view.ActionProvider
import com.alvavex.svenbenny.applib.R

/**
 * Share action provider whose targets come from the AlvaVexActivityChooserModel looked up by
 * mShareHistoryFileName on every use.
 */
class AlvaVexShareActionProvider(val mContext: Context) :
    ActionProvider(
        mContext
    ) {

    /**
     * Fixed at 4; onPrepareSubMenu shows at most this many targets before adding the overflow
     * submenu.
     */
    val mMaxShownActivityCount = DEFAULT_INITIAL_ACTIVITY_COUNT

    /**
     * One instance serves every item, so it relies only on the item id matching the activity's
     * index in the model.
     */
    val mOnMenuItemClickListener = MenuItemClickListener()

    var mOnChooseActivityListener: AlvaVexActivityChooserModel.OnChooseActivityListener? = null
    var mOnShareTargetSelectedListener: OnShareTargetSelectedListener? = null

    var mShareHistoryFileName: String = DEFAULT_SHARE_HISTORY_FILE_NAME

    /**
     * Does nothing until a share-target listener is set. The handler is created once and reused,
     * but it is installed on the model for the current file name, which is why both setters call
     * this.
     */
    private fun setActivityChooserPolicyIfNeeded() {
        if (mOnShareTargetSelectedListener == null)
            return

        if (mOnChooseActivityListener == null)
            mOnChooseActivityListener = ChooseActivityHandler()

        val dataModel = AlvaVexActivityChooserModel.get(mContext, mShareHistoryFileName)
        dataModel.setOnChooseActivityListener(mOnChooseActivityListener!!)
    }

    override fun onCreateActionView(): View {
        val dataModel = AlvaVexActivityChooserModel.get(
            mContext,
            mShareHistoryFileName
        )
        val activityChooserView = AlvaVexActivityChooserView(
            mContext
        )
        activityChooserView.setActivityChooserModel(dataModel)
        val drawable =
            mContext.resources.getDrawable(R.drawable.share)
        activityChooserView.setExpandActivityOverflowButtonDrawable(drawable)
        activityChooserView.setProvider(this)
        activityChooserView.setDefaultActionButtonContentDescription(R.string.shareactionprovider_share_with_application)
        activityChooserView.setExpandActivityOverflowButtonContentDescription(R.string.shareactionprovider_share_with)
        return activityChooserView
    }

    override fun hasSubMenu(): Boolean {
        return true
    }

    override fun onPrepareSubMenu(subMenu: SubMenu) {
        // Clearing first keeps repeated prepares from adding the same items again.
        subMenu.clear()
        val dataModel = AlvaVexActivityChooserModel.get(
            mContext,
            mShareHistoryFileName)
        val packageManager = mContext.packageManager
        val activityCount = dataModel.activityCount
        // Example: with 6 activities, 4 are listed directly and the "see all" submenu gets id and
        // order 4.
        val maxActivityCount = Math.min(
            activityCount,
            mMaxShownActivityCount
        )

        var i = 0
        while (i < maxActivityCount) {
            val activity = dataModel.getActivity(i)
            // Id and order both equal the index i, which the click listener later passes to
            // chooseActivity.
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                .setIcon(activity.loadIcon(packageManager))
                .setOnMenuItemClickListener(mOnMenuItemClickListener)
            i++
        }

        if (maxActivityCount < activityCount) {
            // Inside this submenu the ids restart at 0, so ids 0 to 3 occur twice in the menu but
            // point to the same activities.
            val subMenuForOverflowActivities = subMenu.addSubMenu(
                0,
                maxActivityCount,
                maxActivityCount,
                mContext.getString(R.string.activity_chooser_view_see_all)
            )

            // The "see all" submenu lists every activity, starting again from the first one
            i = 0
            while (i < activityCount) {
                val activity = dataModel.getActivity(i)
                subMenuForOverflowActivities.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(mOnMenuItemClickListener)
                i++
            }
        }
    }

    fun setOnShareTargetSelectedListener(listener: OnShareTargetSelectedListener) {
        mOnShareTargetSelectedListener = listener
        setActivityChooserPolicyIfNeeded()
    }

    fun setShareHistoryFileName(shareHistoryFile: String) {
        mShareHistoryFileName = shareHistoryFile
        setActivityChooserPolicyIfNeeded()
    }

    /**
     * The intent is stored only on the model for the current file name. After the name changes,
     * the intent has to be set again.
     */
    fun setShareIntent(shareIntent: Intent) {
        val dataModel = AlvaVexActivityChooserModel.get(
            mContext,
            mShareHistoryFileName
        )
        dataModel.setIntent(shareIntent)
    }

    interface OnShareTargetSelectedListener {
        fun onShareTargetSelected(source: AlvaVexShareActionProvider, intent: Intent): Boolean
    }

    companion object {
        const val DEFAULT_INITIAL_ACTIVITY_COUNT = 4
        /**
         * Key of the model used until setShareHistoryFileName is called.
         */
        val DEFAULT_SHARE_HISTORY_FILE_NAME =
            "share_history.xml"
    }

    inner class MenuItemClickListener : MenuItem.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            val dataModel = AlvaVexActivityChooserModel.get(
                mContext,
                mShareHistoryFileName
            )

            val itemId = item.itemId
            // A null result starts nothing, yet the click is still reported as handled.
            val launchIntent = dataModel.chooseActivity(itemId)
            if (launchIntent != null) {
                // 0x80000: Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                launchIntent.addFlags(
                    524288
                )
                mContext.startActivity(launchIntent)
            }
            return true
        }
    }

    inner class ChooseActivityHandler : AlvaVexActivityChooserModel.OnChooseActivityListener {
        override fun onChooseActivity(host: AlvaVexActivityChooserModel, intent: Intent): Boolean {
            if (mOnShareTargetSelectedListener != null) {
                // The listener's return value is ignored.
                mOnShareTargetSelectedListener!!.onShareTargetSelected(
                    this@AlvaVexShareActionProvider,
                    intent
                )
            }
            // False is returned whether or not a listener exists.
            return false
        }
    }
}
